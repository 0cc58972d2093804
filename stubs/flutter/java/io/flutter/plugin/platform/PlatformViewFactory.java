// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/** Makes the platform views of one view type; the host calls create for each new view id. */
public abstract class PlatformViewFactory {
    // The creation arguments reach create already decoded, so the codec is not kept.
    public PlatformViewFactory(MessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
