// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.platform;

/** The host's table of platform view factories by view type. */
public interface PlatformViewRegistry {
    /**
     * Returns nothing; Flutter's returns whether the factory was registered.
     */
    void registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
