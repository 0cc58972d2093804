/*
 * Creates a new VideoPlatformView each time Flutter asks for a platform view. Each one gets the
 * messenger from construction and opens channels named by its id; creation arguments are ignored.
 */
package app.audio;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import io.flutter.plugin.common.StandardMessageCodec;

public class VideoViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public VideoViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        AppLog.logHere();
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        AppLog.logDebug("viewId:"+viewId);
        return new VideoPlatformView(context, messenger, viewId);
    }
}
