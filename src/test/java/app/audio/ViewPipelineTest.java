/*
 * Builds a real WebRTC video pipeline under Robolectric: a camera capturer feeds a track, and the
 * track's stream is shown in a RendererView. The view's listener records each width, height and
 * rotation it reports. The sink's YUV converter is swapped by reflection for one that counts
 * releases, and a GPUImage filter counts its draws. Frames are produced by running the capture
 * thread's looper. The test traces the resolution reports, filtering, a change of stream and
 * release, and checks that nothing is drawn or reported after release.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.call.CapturePipelineTest;
import app.call.EglHolder;
import app.call.StreamWrapper;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera2Enumerator;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.YuvConverter;

/** A track's camera frames through FilterVideoSink and FilterRenderer into a RendererView. */
@RunWith(RobolectricTestRunner.class)
public class ViewPipelineTest {
    /**
     * Shared by both capturers, so running its looper advances either camera.
     */
    private SurfaceTextureHelper helper;

    private void nextFrame() {
        // At the 10 fps both cameras capture at, 100 ms of the capture looper gives about one
        // frame.
        shadowOf(helper.getHandler().getLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void viewReportsEachNewResolutionOnceAndDrawsNothingAfterRelease() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        helper = SurfaceTextureHelper.create("CaptureThread", null);
        VideoSource source = factory.createVideoSource(false);
        MediaStream stream = factory.createLocalMediaStream("stream");
        stream.addTrack(factory.createVideoTrack("video", source));
        VideoCapturer camera = new Camera2Enumerator(context).createCapturer("0", new CapturePipelineTest.NoCameraEvents());
        camera.initialize(helper, context, source.getCapturerObserver());

        List<int[]> reported = new CopyOnWriteArrayList<>();
        RendererView view = new RendererView(context);
        view.initRenderer(new EglHolder(), false);
        // The listener fires once per change, so repeated frames of the same size add no entry.
        view.setListener((width, height, rotation) -> reported.add(new int[] {width, height, rotation}));
        view.setMediaStream(new StreamWrapper(stream, "remote"));
        int[] releases = {0};
        Object sink = FlutterHost.field(view, "sinkRenderer");
        Field converter = sink.getClass().getDeclaredField("yuvConverter");
        converter.setAccessible(true);
        // Replaces the sink's private converter so that its release calls can be counted.
        converter.set(sink, new YuvConverter() {
            @Override
            public void release() {
                releases[0]++;
            }
        });

        camera.startCapture(640, 480, 10);
        // Two frames at 640 x 480 give only one report.
        nextFrame();
        nextFrame();
        // A change of rotation alone counts as new: 640, 480, 90.
        view.setRotation(90);
        nextFrame();
        camera.stopCapture();
        // Restarting at 320 x 240 keeps rotation 90, giving the third report.
        camera.startCapture(320, 240, 10);
        nextFrame();
        assertEquals(3, reported.size());
        assertArrayEquals(new int[] {640, 480, 0}, reported.get(0));
        assertArrayEquals(new int[] {640, 480, 90}, reported.get(1));
        assertArrayEquals(new int[] {320, 240, 90}, reported.get(2));

        int[] draws = {0};
        GPUImageFilter filter = new GPUImageFilter() {
            @Override
            public void onDraw(int textureId, FloatBuffer cube, FloatBuffer textureCoordinates) {
                draws[0]++;
                super.onDraw(textureId, cube, textureCoordinates);
            }
        };
        view.setFilter(filter);
        // One frame after setFilter initializes the filter and draws through it once.
        nextFrame();
        assertTrue(filter.isInitialized());
        assertEquals(1, draws[0]);
        // The filtered frames leave the sink's converter alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, releases[0]);

        // A second stream replaces the first: only its frames reach the view.
        VideoSource otherSource = factory.createVideoSource(false);
        MediaStream other = factory.createLocalMediaStream("other");
        VideoTrack otherTrack = factory.createVideoTrack("video2", otherSource);
        other.addTrack(otherTrack);
        VideoCapturer otherCamera = new Camera2Enumerator(context).createCapturer("1", new CapturePipelineTest.NoCameraEvents());
        otherCamera.initialize(helper, context, otherSource.getCapturerObserver());
        otherCamera.startCapture(160, 120, 10);
        // The new capturer is already running when the stream is set.
        view.setMediaStream(new StreamWrapper(other, "other"));
        nextFrame();
        // Only the new stream's 160 x 120 frames are reported, still with rotation 90.
        nextFrame();
        assertEquals(4, reported.size());
        assertArrayEquals(new int[] {160, 120, 90}, reported.get(3));

        // Draw count before release, to show that no frame is drawn after it.
        int drawn = draws[0];
        view.release();
        otherCamera.stopCapture();
        // The converter is released exactly once, after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, releases[0]);
        // The released view is off the track.
        assertTrue(((List<?>) FlutterHost.field(otherTrack, "sinks")).isEmpty());
        camera.stopCapture();
        // Frames from the first camera after release leave the filter uninitialized and the draw
        // count and reports unchanged.
        camera.startCapture(640, 480, 10);
        nextFrame();
        assertFalse(filter.isInitialized());
        assertEquals(drawn, draws[0]);
        assertEquals(4, reported.size());
        camera.stopCapture();
        // The helper is disposed only after both capturers have stopped.
        helper.dispose();
    }
}
