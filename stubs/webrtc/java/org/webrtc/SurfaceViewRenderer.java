// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView that renders the frames it is given. GL is a no-op here, so rendering a frame is
 * noticing its size and rotation: between init and release, a frame whose size or rotation differs
 * from the last one is reported through onFrameResolutionChanged, which passes it to the
 * RendererEvents given to init.
 */
public class SurfaceViewRenderer extends SurfaceView
        implements VideoSink, RendererCommon.RendererEvents {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean initialized;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * The shared context is ignored here; no EGL renderer is set up.
     */
    public synchronized void init(EglBase.Context sharedContext,
            RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
        rendererEvents = null;
    }

    /**
     * Stored but never read, so mirroring changes nothing here.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (this) {
            if (!initialized || (width == frameWidth && height == frameHeight
                    && rotation == frameRotation)) {
                return;
            }
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        onFrameResolutionChanged(width, height, rotation);
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        RendererCommon.RendererEvents events = rendererEvents;
        if (events != null) {
            events.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
    }
}
