// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in told when an activity is attached, detached and reattached around config changes. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
