// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.common;

/** A call from Dart: the method name and its arguments as the codec decodes them. */
public final class MethodCall {
    /**
     * No argument(key) or arguments() helpers, unlike Flutter's.
     */
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
