// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A camera that, while capturing, delivers OES texture frames of the asked size at the asked rate
 * on the SurfaceTextureHelper's handler, telling its CameraEventsHandler when it opens, gives its
 * first frame and closes.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private final Matrix transformMatrix = new Matrix();
    private final Runnable frameTask = this::deliverFrame;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private Handler handler;
    private boolean capturing;
    private boolean firstFrame;
    private boolean lightOn;
    private int width;
    private int height;
    private long frameIntervalMs;

    /**
     * Built directly here; WebRTC's CameraCapturer is abstract, and Camera1Capturer or
     * Camera2Capturer opens the device.
     */
    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        this.handler = surfaceTextureHelper.getHandler();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        handler.post(() -> {
            if (capturing) {
                return;
            }
            eventsHandler.onCameraOpening(cameraName);
            this.width = width;
            this.height = height;
            frameIntervalMs = 1000 / Math.max(1, framerate);
            capturing = true;
            firstFrame = true;
            capturerObserver.onCapturerStarted(true);
            handler.postDelayed(frameTask, frameIntervalMs);
        });
    }

    private void deliverFrame() {
        if (!capturing) {
            return;
        }
        if (firstFrame) {
            firstFrame = false;
            eventsHandler.onFirstFrameAvailable();
        }
        // Each frame wraps the helper's OES texture with an identity matrix and rotation 0, and
        // nothing is drawn into that texture, unlike WebRTC, whose frames carry the camera's image
        // and rotation.
        VideoFrame frame = new VideoFrame(new TextureBufferImpl(width, height,
                VideoFrame.TextureBuffer.Type.OES, surfaceTextureHelper.getOesTextureId(),
                transformMatrix, handler, null, null), 0,
                TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        capturerObserver.onFrameCaptured(frame);
        frame.release();
        handler.postDelayed(frameTask, frameIntervalMs);
    }

    /** Returns once the camera has closed. */
    @Override
    public void stopCapture() throws InterruptedException {
        CountDownLatch stopped = new CountDownLatch(1);
        Runnable stop = () -> {
            if (capturing) {
                capturing = false;
                handler.removeCallbacks(frameTask);
                capturerObserver.onCapturerStopped();
                eventsHandler.onCameraClosed();
            }
            stopped.countDown();
        };
        // Run here when called on the camera thread or once that thread has quit.
        if (Looper.myLooper() == handler.getLooper() || !handler.post(stop)) {
            stop.run();
        }
        stopped.await();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void turnOnLight() {
        lightOn = true;
    }

    @Override
    public void turnOffLight() {
        lightOn = false;
    }
}
