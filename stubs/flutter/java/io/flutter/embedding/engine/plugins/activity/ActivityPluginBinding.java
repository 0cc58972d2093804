// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the host gives an ActivityAware plug-in: the attached activity. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
