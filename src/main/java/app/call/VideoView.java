/*
 * Displays the first video track of a StreamWrapper on a SurfaceViewRenderer, routing frames
 * through a FilterVideoSink that filters and rotates them and feeds them back to this view.
 * initRenderer must run first, because it sets up EGL and creates the sink; until then
 * setMediaStream, setFilter and both setRotation overloads do nothing. release detaches the stream
 * and tears down the sink, after which those calls are no-ops again.
 */
package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.EglBase;

public class VideoView extends SurfaceViewRenderer {
    /**
     * Names mirror RendererCommon.ScalingType so setScalingType can map them by name.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }
    private FilterVideoSink sinkRenderer;
    private EglHolder eglContextProvider;
    private StreamWrapper mediaStreamHolder;
    private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;
    private Context context;

    public VideoView(Context context) {
        super(context);
        Logger.debug("" + hashCode());
        this.context = context;
    }

    /**
     * Only the first video track is attached. A stream without video tracks is remembered but gets
     * no sink. A stream attached before is detached first.
     */
    public void setMediaStream(StreamWrapper mediaStreamHolder) {
        Logger.debug("" + hashCode());
        if (sinkRenderer == null) {
            return;
        }
        detachStream();
        this.mediaStreamHolder = mediaStreamHolder;
        sinkRenderer.setStreamName(mediaStreamHolder.getId());
        MediaStream mediaStream = mediaStreamHolder.getStream();
        if (!mediaStream.videoTracks.isEmpty()) {
            mediaStream.videoTracks.get(0).addSink(sinkRenderer);
        }
    }

    public void initRenderer(EglHolder eglContextProvider, boolean zOrderMediaOverlay) {
        Logger.debug("" + hashCode());
        // Only the first call takes effect; later calls keep the first holder.
        if (this.eglContextProvider != null) {
            return;
        }
        this.eglContextProvider = eglContextProvider;
        if (eglContextProvider.getEglBase() == null) {
            // With no EglBase in the holder, a new context without a shared parent is created and
            // stored there.
            this.eglContextProvider.setEglBase(EglBase.create(null, EglConfigs.plainConfig));
        }
        init(this.eglContextProvider.getEglContext(), null);
        this.setZOrderMediaOverlay(zOrderMediaOverlay);
        // Without the hardware scaler, the surface buffer is not fixed to the frame size.
        this.setEnableHardwareScaler(false);

        sinkRenderer = new FilterVideoSink(context, this.eglContextProvider);
        // Filtered frames come back into this view's onFrame.
        sinkRenderer.setSink(this);
    }

    public void detachStream() {
        Logger.debug("" + hashCode());
        if (mediaStreamHolder == null) {
            return;
        }
        MediaStream mediaStream = mediaStreamHolder.getStream();
        // mediaStreamHolder is kept, so setVolume still reaches the stream after detaching.
        if (!mediaStream.videoTracks.isEmpty()) {
            mediaStream.videoTracks.get(0).removeSink(sinkRenderer);
        }
    }

    public GPUImageFilter getFilter() {
        if (sinkRenderer != null) return sinkRenderer.getFilter();
        return null;
    }

    public ScalingType getScalingType() {
        return scalingType;
    }

    @Override
    public void release() {
        // The sink is nulled last, so the setters become no-ops afterwards.
        super.release();
        Logger.debug("" + hashCode());
        context = null;
        eglContextProvider = null;
        detachStream();
        if (sinkRenderer != null) {
            sinkRenderer.release();
            sinkRenderer = null;
        }
    }

    public void setFilter(GPUImageFilter filter) {
        Logger.debug("" + hashCode());
        if (sinkRenderer != null) {
            sinkRenderer.setFilter(filter);
        }
    }

    @Override
    public void setRotation(float degree) {
        Logger.debug("" + hashCode());
        if (sinkRenderer == null) {
            return;
        }
        // Rounded to whole degrees, e.g. 89.6 becomes 90.
        sinkRenderer.setRotation(Math.round(degree));
    }

    public void setRotation(int degree) {
        Logger.debug("" + hashCode());
        if (sinkRenderer == null) {
            return;
        }
        sinkRenderer.setRotation(degree);
    }


    public void setScalingType(ScalingType scalingType) {
        Logger.debug("" + hashCode());
        if (this.scalingType == scalingType) {
            return;
        }
        this.scalingType = scalingType;
        // The view stays invisible for 100 ms while the new scaling takes effect, then the main
        // looper shows it again; setting the same type returns early without hiding.
        this.setVisibility(View.INVISIBLE);
        super.setScalingType(RendererCommon.ScalingType.valueOf(scalingType.toString()));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    public void setVolume(double volume) {
        Logger.debug("" + hashCode());
        // Without a stream the volume is only logged.
        if (mediaStreamHolder == null) {
            Logger.debug("mediaStream is Null when calling VideoView/setVolume");
        } else {
            mediaStreamHolder.setVolume(volume);
            Logger.debug("setVolume volume:" + volume);
        }
    }
}
