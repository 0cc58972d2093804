/*
 * Runs a real WebRTC capture chain under Robolectric: a Camera2 capturer feeds
 * RotatingCapturerObserver, which forwards to a video source whose track sink records each frame's
 * width, height and rotation. Frames are delivered on the SurfaceTextureHelper's handler thread,
 * so nextFrame advances that looper's clock and expects exactly one new frame. startCapture builds
 * the chain in order, from helper to source, observer, capturer and track with its sink, before
 * capture begins. stopCapture stops the camera before disposing the helper whose thread the camera
 * uses.
 */
package app.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.SparseArray;

import app.beauty.BitmapFilter;

import com.google.android.gms.vision.face.Face;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** Camera frames through RotatingCapturerObserver into a video source and its track's sink. */
@RunWith(RobolectricTestRunner.class)
public class CapturePipelineTest {
    /**
     * Copy-on-write because the sink adds from the capture thread while the test thread reads.
     */
    private final List<int[]> frames = new CopyOnWriteArrayList<>();
    private SurfaceTextureHelper helper;
    private RotatingCapturerObserver observer;
    private VideoCapturer camera;

    @Before
    public void startCapture() {
        Context context = RuntimeEnvironment.getApplication();
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        helper = SurfaceTextureHelper.create("CaptureThread", null);
        VideoSource source = factory.createVideoSource(false);
        // The observer sits between the camera and the source's own observer, so every frame
        // passes through it before the source sees it.
        observer = new RotatingCapturerObserver(context, helper, source.getCapturerObserver());
        camera = new Camera2Enumerator(context).createCapturer("1", new NoCameraEvents());
        camera.initialize(helper, context, observer);
        VideoTrack track = factory.createVideoTrack("video", source);
        track.addSink(frame -> frames.add(new int[] {
                frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation()}));
        // 640x480 at 10 frames per second, so each frame is 100 ms apart.
        camera.startCapture(640, 480, 10);
    }

    @After
    public void stopCapture() throws InterruptedException {
        camera.stopCapture();
        helper.dispose();
    }

    private int[] nextFrame() {
        int count = frames.size();
        // Advancing the capture looper by 100 ms, one frame interval at the rate set in
        // startCapture, should deliver exactly one frame.
        shadowOf(helper.getHandler().getLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(count + 1, frames.size());
        return frames.get(count);
    }

    @Test
    public void framesAreCroppedToTheAspectRatioAndTurnedBeforeTheSink() throws InterruptedException {
        assertArrayEquals(new int[] {640, 480, 0}, nextFrame());
        observer.setAspectRatio(1.0);
        // A ratio of 1.0 keeps the full 480 height and crops the width to 480.
        assertArrayEquals(new int[] {480, 480, 0}, nextFrame());
        observer.setAspectRatio(0.5);
        // A ratio of 0.5 keeps the full 640 width and crops the height to 640 * 0.5 = 320, so the
        // ratio is height over width.
        assertArrayEquals(new int[] {640, 320, 0}, nextFrame());
        observer.setAspectRatio(0);
        observer.setRotation(90);
        // With ratio 0 the whole 640x480 frame is kept; the quarter turn swaps the buffer itself
        // to 480x640, and the frame's rotation stays 0, so the turn is applied to the pixels
        // rather than left to the sink.
        assertArrayEquals(new int[] {480, 640, 0}, nextFrame());
        // Once the renderer is gone, a frame, turned or not, is dropped.
        camera.stopCapture();
        observer.disposeCapturer();
        // Runs the tasks queued by stopping and disposing before the late frame is pushed in.
        shadowOf(helper.getHandler().getLooper()).idle();
        // Nothing is asserted afterwards: the call only has to return without throwing once the
        // capturer is disposed.
        observer.onFrameCaptured(new VideoFrame(new TextureBufferImpl(640, 480,
                VideoFrame.TextureBuffer.Type.OES, 1, new Matrix(), helper.getHandler(), null, null), 0, 0));
    }

    @Test
    public void aFilterIsInitialisedAndDrawnOnTheNextFrameAndHigeGetsEachFramesFaces() {
        List<SparseArray<Face>> handedFaces = new CopyOnWriteArrayList<>();
        int[] draws = {0};
        BitmapFilter hige = new BitmapFilter(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void onDraw(int textureId, FloatBuffer cube, FloatBuffer textureCoordinates) {
                draws[0]++;
                super.onDraw(textureId, cube, textureCoordinates);
            }

            @Override
            public void setFaces(SparseArray<Face> faces) {
                handedFaces.add(faces);
                super.setFaces(faces);
            }
        };
        // Takes one frame without a filter, so the capture is running before the filter is set.
        nextFrame();
        observer.setFilter(hige);
        // Running the queued tasks without a new frame leaves the filter untouched, since setting
        // it does not initialise it.
        shadowOf(helper.getHandler().getLooper()).idle();
        assertFalse(hige.isInitialized());

        // The filter draws over the frame but leaves its size and rotation as they were.
        assertArrayEquals(new int[] {640, 480, 0}, nextFrame());
        assertTrue(hige.isInitialized());
        assertEquals(1, draws[0]);
        nextFrame();
        assertEquals(2, draws[0]);
        // setFaces is called once per drawn frame, and here each set is empty.
        assertEquals(2, handedFaces.size());
        assertEquals(0, handedFaces.get(0).size());
        assertEquals(0, handedFaces.get(1).size());
    }

    /** Camera events the pipeline tests ignore. */
    public static class NoCameraEvents implements CameraVideoCapturer.CameraEventsHandler {
        /**
         * Each handler does nothing, since these tests only check frames.
         */
        @Override public void onCameraError(String errorDescription) { }
        @Override public void onCameraDisconnected() { }
        @Override public void onCameraFreezed(String errorDescription) { }
        @Override public void onCameraOpening(String cameraName) { }
        @Override public void onFirstFrameAvailable() { }
        @Override public void onCameraClosed() { }
    }
}
