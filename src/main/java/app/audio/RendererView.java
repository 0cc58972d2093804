/*
 * A video view that, once its parent class has handled a frame resolution change, passes the same
 * width, height and rotation on to the listener set through setListener.
 */
package app.audio;

import app.call.VideoView;

import android.content.Context;

public class RendererView extends VideoView {
    interface FrameResolutionListener {
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int videoRotation);
    }

    private FrameResolutionListener listener;

    public FrameResolutionListener getListener() {
        return listener;
    }

    public RendererView(Context context) {
        super(context);
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int videoRotation) {
        super.onFrameResolutionChanged(videoWidth, videoHeight, videoRotation);

        // Runs after the parent's handler returns, so the listener hears of each change only after
        // the base view has handled it.
        this.listener.onFrameResolutionChanged(videoWidth, videoHeight, videoRotation);
    }

    public void setListener(FrameResolutionListener listener) {
        this.listener = listener;
    }


}
