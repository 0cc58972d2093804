/*
 * Sits between a camera capturer and a downstream CapturerObserver, re-rendering each texture
 * frame through a FilterRenderer so it is rotated, cropped to a requested aspect ratio and
 * optionally filtered before being forwarded as a new RGB texture frame. The FilterRenderer is
 * created and released by tasks posted to the SurfaceTextureHelper's handler, and every public
 * setter posts its change there too, so state updates are queued in order on that handler's
 * thread. onFrameCaptured combines the stored rotation, camera side and ratio into crop
 * coordinates via buildTexCoords, draws, and forwards the result only while capturing is true. The
 * size of the latest output frame is readable through the width and height getters.
 */
package app.call;

import android.content.Context;
import android.graphics.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class RotatingCapturerObserver implements CapturerObserver {

    private final Context context;
    private final SurfaceTextureHelper surfaceHelper;
    private final CapturerObserver observer;
    /**
     * Shared by every output buffer for texture-to-YUV conversion; released through
     * releaseConverterAsync.
     */
    private final YuvConverter yuvConverter = new YuvConverter();
    /**
     * Identity matrix handed to each output buffer, since rotation and crop are already baked into
     * the drawn texture.
     */
    private final Matrix transformMatrix = new Matrix();

    /**
     * Allocated on first use and then refilled on each frame, so each returned buffer is
     * overwritten by the next buildTexCoords call.
     */
    private FloatBuffer texCoordBuffer;
    /**
     * Height-to-width ratio of the output; 0 disables cropping.
     */
    private double aspectRatio = 0;
    private int rotation = 0;
    private boolean useBackCamera = false;
    private FilterRenderer capturer;
    private boolean capturing = false;
    private int outputWidth = 0;
    private int outputHeight = 0;

    /**
     * FilterRenderer creation is posted to the handler, so frames arriving before that task runs
     * find capturer null and are dropped.
     */
    public RotatingCapturerObserver(Context context, SurfaceTextureHelper surfaceTextureHelper, CapturerObserver observer) {
        this.context = context;
        this.surfaceHelper = surfaceTextureHelper;
        this.observer = observer;

        surfaceTextureHelper.getHandler().post(() -> initCapturer(context, surfaceTextureHelper));
    }

    // Texture coordinates that crop the centered target area out of the source for the given rotation.
    private FloatBuffer buildTexCoords(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int angle, boolean flip) {
        float[] matrix;

        int w;
        int h;
        int sw;
        int sh;

        // For 90 and 270 degrees the source and target axes are swapped before computing the crop
        // fractions.
        if (angle == 90 || angle == 270) {
            w = srcHeight;
            h = srcWidth;
            sw = dstHeight;
            sh = dstWidth;
        } else {
            w = srcWidth;
            h = srcHeight;
            sw = dstWidth;
            sh = dstHeight;
        }

        // l and t are the normalized offsets of the centered crop, r and b its normalized extent;
        // e.g. w=720, h=1280, sw=720, sh=960 gives l=0, t=0.125, r=1, b=0.75.
        float l = (w - sw) / 2.0f / (w);
        float t = (h - sh) / 2.0f / (h);
        float r = sw / (float) w;
        float b = sh / (float) h;

        // Each case lists four (s, t) corner pairs ordered for that rotation; the default branch
        // handles 270 and any other angle.
        switch (angle) {
            case 0:
                if (flip) {
                    matrix = new float[]{l, t + b, l + r, t + b, l, t, l + r, t};
                } else {
                    matrix = new float[]{l, t, l + r, t, l, t + b, l + r, t + b};
                }
                break;
            case 90:
                if (flip) {
                    matrix = new float[]{l + r, t + b, l + r, t, l, t + b, l, t};
                } else {
                    matrix = new float[]{l, t + b, l, t, l + r, t + b, l + r, t};
                }
                break;
            case 180:
                if (flip) {
                    matrix = new float[]{l + r, t, l, t, l + r, t + b, l, t + b};
                } else {
                    matrix = new float[]{l + r, t + b, l, t + b, l + r, t, l, t};
                }
                break;
            default:
                if (flip) {
                    matrix = new float[]{l, t, l, t + b, l + r, t, l + r, t + b};
                } else {
                    matrix = new float[]{l + r, t, l + r, t + b, l, t, l, t + b};
                }
                break;
        }

        // 8 floats of 4 bytes each give a 32-byte direct buffer in native byte order, as GL vertex
        // attributes require.
        if (texCoordBuffer == null) {
            int bufferSize = matrix.length * (Float.SIZE / Byte.SIZE);

            texCoordBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        ((Buffer) texCoordBuffer.put(matrix)).position(0);

        return texCoordBuffer;
    }

    /**
     * Starts with no filter, so flipped coordinates are used until setFilter installs one.
     */
    private void initCapturer(Context context, SurfaceTextureHelper surfaceTextureHelper) {
        capturer = new FilterRenderer(context, null, surfaceTextureHelper.getHandler());
    }

    private void releaseConverter() {
        yuvConverter.release();
    }

    /**
     * Used as the release callback of each output buffer; releasing the converter is posted to the
     * handler thread.
     */
    private void releaseConverterAsync() {
        surfaceHelper.getHandler().post(this::releaseConverter);
    }

    /**
     * The null check and reset make repeated dispose calls harmless.
     */
    private void releaseCapturer() {
        if (capturer != null) {
            capturer.release();
            capturer = null;
        }
    }

    private void applyAspectRatio(double ratio) {
        aspectRatio = ratio;
    }

    private void applyFilter(GPUImageFilter filter) {
        capturer.setFilter(filter);
    }

    private void applyRotation(int rotation) {
        this.rotation = rotation;
    }

    private void applyUseBackCamera(boolean flag) {
        useBackCamera = flag;

        Logger.debug("useBackCamera:" + flag);
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    /**
     * The flag is set after notifying downstream and gates forwarding in onFrameCaptured.
     */
    @Override
    public void onCapturerStarted(boolean success) {
        observer.onCapturerStarted(success);

        capturing = true;
    }

    @Override
    public void onCapturerStopped() {
        observer.onCapturerStopped();

        capturing = false;
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Frames are dropped before the renderer exists and after disposeCapturer has run.
        if (capturer == null) {
            return;
        }

        // The cast requires the capturer to deliver texture-backed frames.
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) videoFrame.getBuffer();

        // Back camera adds the UI rotation and front camera subtracts it; the 360 keeps the sum
        // non-negative, e.g. frame 90, rotation 90 gives 0 for the front camera and 540 % 360 =
        // 180 for the back camera.
        int adjustedRotation;
        if (useBackCamera) {
            adjustedRotation = 360 + videoFrame.getRotation() + rotation;
        } else {
            adjustedRotation = 360 + videoFrame.getRotation() - rotation;
        }

        adjustedRotation = adjustedRotation % 360;

        int width = videoFrame.getRotatedWidth();
        int height = videoFrame.getRotatedHeight();

        // With a 90 or 270 degree UI rotation the frame's width and height trade places; abs
        // covers negative angles.
        if (Math.abs(this.rotation % 180) == 90) {
            width = videoFrame.getRotatedHeight();
            height = videoFrame.getRotatedWidth();
        }

        int targetWidth;
        int targetHeight;

        // Crop to the requested aspect ratio, keeping the cropped side a multiple of 4.
        if (aspectRatio == 0) {
            targetWidth = width;
            targetHeight = height;
        } else if (aspectRatio < height / (float) width) {
            // Ratio below the frame's own height/width: keep the width and shorten the height,
            // e.g. width 720, height 1280, ratio 1.0 gives 720 x 720.
            int calcHeight = (int) (width * aspectRatio);
            targetWidth = width;
            targetHeight = calcHeight - calcHeight % 4;
        } else {
            // Otherwise keep the height and narrow the width, e.g. height 720, ratio 1.7 gives
            // 423, trimmed to 420.
            int calcWidth = (int) (height / aspectRatio);
            targetWidth = calcWidth - calcWidth % 4;
            targetHeight = height;
        }

        // Published for getOutputWidth and getOutputHeight; these reflect the most recent frame.
        this.outputWidth = targetWidth;
        this.outputHeight = targetHeight;

        int textureId = buffer.getTextureId();

        // The flipped coordinate variant is chosen only while no filter is set.
        boolean flipH = capturer.getFilter() == null;

        int bufferWidth = buffer.getWidth();
        int bufferHeight = buffer.getHeight();

        // Draw dimensions are swapped under the same 90/270 condition as the crop dimensions.
        if (Math.abs(this.rotation % 180) == 90) {
            bufferWidth = buffer.getHeight();
            bufferHeight = buffer.getWidth();
        }

        // drawOes renders the camera texture with the crop coordinates and returns the id of the
        // resulting RGB texture.
        int texId = capturer.drawOes(textureId, bufferWidth, bufferHeight, buildTexCoords(width, height, targetWidth, targetHeight, adjustedRotation, flipH));

        TextureBufferImpl textureBuffer = new TextureBufferImpl(targetWidth, targetHeight, VideoFrame.TextureBuffer.Type.RGB, texId, transformMatrix, surfaceHelper.getHandler(), yuvConverter, this::releaseConverterAsync);
        // Rotation is 0 because it was already applied in the texture coordinates; the source
        // timestamp is kept.
        VideoFrame frame = new VideoFrame(textureBuffer, 0, videoFrame.getTimestampNs());

        // Frames are drawn regardless, but reach the downstream observer only between
        // onCapturerStarted and onCapturerStopped.
        if (capturing) {
            observer.onFrameCaptured(frame);
        }

        // Drops this method's reference after forwarding; a downstream observer that keeps the
        // frame has to retain it itself.
        frame.release();
    }

    /**
     * Posted, so the renderer is released on the handler thread after any already queued tasks.
     */
    public void disposeCapturer() {
        surfaceHelper.getHandler().post(this::releaseCapturer);
    }

    /**
     * Like the other setters, applied by a posted task, so the change takes effect from the first
     * frame handled after that task runs.
     */
    public void setAspectRatio(double ratio) {
        surfaceHelper.getHandler().post(() -> applyAspectRatio(ratio));
    }

    public void setFilter(GPUImageFilter filter) {
        surfaceHelper.getHandler().post(() -> applyFilter(filter));
    }

    public void setRotation(int rotation) {
        surfaceHelper.getHandler().post(() -> applyRotation(rotation));
    }

    public void setUseBackCamera(boolean flag) {
        surfaceHelper.getHandler().post(() -> applyUseBackCamera(flag));
    }
}
