/*
 * Sits between a WebRTC video track and a downstream VideoSink. Each frame is restamped with the
 * rotation set here, and when a filter is set its texture buffer is rendered through a
 * FilterRenderer and forwarded as a new RGB texture frame. Frames without a filter, or with
 * non-texture buffers, pass on unfiltered. Nothing is forwarded while no downstream sink is set,
 * and release tears down the renderer and posts the YuvConverter release to the main thread.
 */
package app.call;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

public class FilterVideoSink implements VideoSink {

    private VideoSink sink;
    private final Context context;
    private final EglHolder eglContextProvider;
    private Handler mainHandler;
    private FloatBuffer texCoordBuffer;
    private final FilterRenderer filterRenderer;

    /**
     * Shared by every output frame so downstream code can convert the RGB texture to I420; it
     * lives until release.
     */
    private final YuvConverter yuvConverter = new YuvConverter();
    /**
     * Identity transform: the output texture is sampled as is.
     */
    private final Matrix transformMatrix = new Matrix();
    private String streamName;
    private long frameCount = 0;
    private long lastFpsTime = 0;
    /**
     * Replaces whatever rotation the incoming frame carries.
     */
    private int rotation = 0;

    public FilterVideoSink(Context context, EglHolder eglContextProvider) {
        this.context = context;
        this.eglContextProvider = eglContextProvider;
        mainHandler = new Handler(Looper.getMainLooper());
        // A null handler lets the renderer accept draws on whichever thread delivers frames.
        filterRenderer = new FilterRenderer(context, eglContextProvider, null);
    }
    public synchronized void release() {
        if (filterRenderer != null) {
            filterRenderer.release();
        }
        postReleaseYuv();
        this.sink = null;
    }

    public synchronized GPUImageFilter getFilter() {
        return filterRenderer.getFilter();
    }

    public synchronized void setFilter(GPUImageFilter filter) {
        filterRenderer.setFilter(filter);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public synchronized void setSink(VideoSink videoSink) {
        this.sink = videoSink;
    }

    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        if (this.sink == null) {
            return;
        }
        // After 101 frames the rate is logged. For example, 101 frames over 3367 ms gives
        // 101/3367*1000 ≈ 30 fps. The first window only records the start time.
        frameCount++;
        // log
        if (frameCount > 100) {
            long currentTime = System.currentTimeMillis();
            if (lastFpsTime > 0) {
                double fps = ((double) frameCount / (currentTime - lastFpsTime)) * 1000.0;
                Logger.debug("streamName:" + streamName + " renderFps:" + (long) fps);
            }
            lastFpsTime = currentTime;
            frameCount = 0;
        }

        // Same buffer and timestamp, new rotation.
        VideoFrame frame = new VideoFrame(videoFrame.getBuffer(), rotation, videoFrame.getTimestampNs());
        // no filter
        if (filterRenderer.getFilter() == null) {
            sink.onFrame(frame);
        } else {
            if (frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
                VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                // Full-texture coordinates in the same corner order as the renderer's quad.
                float[] texCoordsFloats = new float[]{
                        0f, 0f,
                        1f, 0f,
                        0f, 1f,
                        1f, 1f
                };

                if (texCoordBuffer == null) {
                    // 32 bytes hold the 8 floats; the buffer is reused across frames.
                    texCoordBuffer = ByteBuffer.allocateDirect(32)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                }
                ((Buffer) texCoordBuffer.put(texCoordsFloats)).position(0);

                // OES textures take the two-pass path; other texture types take the one-pass path.
                int outTex = textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES ?
                        filterRenderer.drawOes(textureBuffer.getTextureId(), textureBuffer.getWidth(), textureBuffer.getHeight(), texCoordBuffer) :
                        filterRenderer.drawTexture(textureBuffer.getTextureId(), textureBuffer.getWidth(), textureBuffer.getHeight(), texCoordBuffer);
                // Output is wrapped as an RGB texture with an identity transform. The shared
                // converter outlives the frame; release posts its release to the main thread.
                VideoFrame newFrame = new VideoFrame(
                        new TextureBufferImpl(textureBuffer.getWidth(), textureBuffer.getHeight(), VideoFrame.TextureBuffer.Type.RGB, outTex, transformMatrix, mainHandler, yuvConverter, null)
                        , frame.getRotation(), frame.getTimestampNs());
                if (this.sink != null) {
                    this.sink.onFrame(newFrame);
                }
                // Released right after delivery, so a sink that keeps the frame must retain it
                // within onFrame.
                newFrame.release();
            } else {
                // Non-texture buffers, e.g. I420, are logged and forwarded unfiltered.
                Logger.warn("Not supported Buffer. " + frame.getBuffer().getClass().getSimpleName());
                if (this.sink != null) {
                    this.sink.onFrame(frame);
                }
            }
        }
    }

    private void releaseYuv() {
        yuvConverter.release();
    }

    /**
     * Runs the YuvConverter release on the main looper instead of the caller's thread.
     */
    private void postReleaseYuv() {
        mainHandler.post(() -> releaseYuv());
    }
}
