/*
 * Exercises the plugin's controller channel the way Flutter does: each test makes calls through
 * the host's call or answers helpers and then waits for the events the plugin sends back. The
 * calls run against the host's server, where connect and publishAs put users in a room. They also
 * run against the local stream that startVideo builds. Where an event alone can't show the effect,
 * the presenter and its capturer are read out of the plugin by reflection. Covered are connecting,
 * publishing and viewing, local stream controls, filters, release, and the answers given before an
 * activity exists or to unknown methods.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.beauty.BeautyCoolFilter;
import app.beauty.BeautyFilter;
import app.beauty.BeautyMonoFilter;
import app.beauty.BeautyRetroFilter;
import app.beauty.BeautySoftFilter;
import app.beauty.BeautyVividFilter;
import app.beauty.BitmapFilter;
import app.beauty.GrayBackgroundFilter;
import app.beauty.MosaicFilter;
import app.beauty.PartialMosaicFilter;
import app.call.StreamPresenter;
import app.call.StreamWrapper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

/** The controller's calls and events, as Flutter makes and gets them. */
public class WebRtcPluginTest extends FlutterHost {

    /**
     * The plugin's rtcClient field is read as the StreamPresenter that holds the connection and
     * the current filter.
     */
    private StreamPresenter presenter() {
        return (StreamPresenter) field(plugin, "rtcClient");
    }

    @Test
    public void initializeAndConnectOpenAndListThePublishersInTheRoom() throws Exception {
        // bob publishes first, so connect finds him already in the room.
        publishAs("bob");
        connect();
        assertEquals("bob", awaitEvent("addPublisher").get("roomUserHash"));
        // The connect call is reported with its parameters as JSON.
        Map<?, ?> report = awaitEvent("mediaReport", "message", "connect()");
        assertEquals("debug", report.get("level"));
        assertEquals("alice", new JSONObject((String) report.get("data")).optString("roomUserHash"));
    }

    @Test
    public void startVideoAddsTheLocalStreamAndStopVideoRemovesIt() throws Exception {
        assertEquals(true, call("initialize"));
        // Zero sizes take the display's, the long side first.
        assertEquals(true, call("startVideo", "screen", 0, 0, 0.0, 1000, true, false, true, 90));
        Map<?, ?> added = awaitEvent("addLocalStream");
        assertEquals(true, added.get("cameraOn"));
        assertEquals(false, added.get("micOn"));
        // Dart asked for the front camera.
        assertEquals(false, added.get("useBackCamera"));
        // The front camera request opens the capturer on camera "1".
        assertEquals("1", field(field(field(presenter(), "connection"), "videoCapturer"), "cameraName"));
        String data = (String) awaitEvent("mediaReport", "message", "startVideo()").get("data");
        assertEquals(470, new JSONObject(data).optInt("width"));
        assertEquals(320, new JSONObject(data).optInt("height"));
        assertEquals(90, new JSONObject(data).optInt("videoAngle"));
        // The local stream stays in the static streams map under "local" until stopVideo removes
        // it.
        assertTrue(WebRtcPlugin.streams.get("local").isVideoEnabled());

        assertEquals(true, call("stopVideo"));
        awaitEvent("removeLocalStream");
        assertNull(WebRtcPlugin.streams.get("local"));
    }

    @Test
    public void publishAndStopPublishAddAndRemoveThePublisherOnTheServer() {
        startVideo();
        connect();
        assertEquals(true, call("publish"));
        // Publishing reaches the server asynchronously, so its entry is awaited.
        await(() -> server.publisher(ROOM, "alice") != null);
        // startVideo's bitrate, sent in thousands.
        assertEquals(1, server.publisher(ROOM, "alice").get("maxBitrateKbs"));
        assertEquals(true, call("stopPublish"));
        await(() -> server.publisher(ROOM, "alice") == null);
    }

    @Test
    public void viewAddsTheRemoteStreamMutedAndStopViewRemovesIt() {
        connect();
        publishAs("bob");
        awaitEvent("addPublisher", "roomUserHash", "bob");
        assertEquals(true, call("view", "bob"));
        Map<?, ?> added = awaitEvent("addRemoteStream", "roomUserHash", "bob");
        assertEquals(true, added.get("cameraOn"));
        assertEquals(true, added.get("micOn"));
        // A remote stream starts at volume 0.0, muted until a volume is set for it.
        assertEquals(0.0, volume(WebRtcPlugin.streams.get("bob")), 0);

        assertEquals(true, call("stopView", "bob"));
        awaitEvent("removeRemoteStream", "roomUserHash", "bob");
        assertNull(WebRtcPlugin.streams.get("bob"));
    }

    @Test
    public void videoQualityAspectRatioAndRotationChangesAreReported() {
        startVideo();
        assertEquals(true, call("changeVideoQuality", "HD", 1280, 720));
        awaitEvent("updateVideoSize", "quality", "HD");
        // The ratio Dart sends is turned over.
        assertEquals(true, call("changeAspectRatio", 0.75));
        // 0.75 becomes 1 / 0.75, about 1.333.
        assertEquals(1 / 0.75, (double) awaitEvent("updateAspectRatio").get("aspectRatio"), 1e-9);
        assertEquals(true, call("changeRotationAngle", 180));
        awaitEvent("updateRotationAngle", "rotationAngle", 180);
    }

    @Test
    public void stoppingAndStartingCameraAndMicrophoneUpdateTheLocalStream() {
        startVideo();
        assertEquals(true, call("stopCamera"));
        // Each update reports both flags, so the checks confirm that one switch leaves the other
        // alone.
        awaitEvent("updateLocalStream", "cameraOn", false, "micOn", true);
        assertEquals(true, call("stopMicrophone"));
        awaitEvent("updateLocalStream", "cameraOn", false, "micOn", false);
        assertEquals(true, call("startCamera"));
        awaitEvent("updateLocalStream", "cameraOn", true, "micOn", false);
        assertEquals(true, call("startMicrophone"));
        awaitEvent("updateLocalStream", "cameraOn", true, "micOn", true);
    }

    @Test
    public void pauseAndResumeTurnTheLocalTracksOffAndOn() {
        StreamWrapper local = startVideo();
        assertEquals(true, call("pauseCamera"));
        // Pausing disables the track in place; the same track is enabled again on resume.
        assertFalse(local.getVideoTracks().get(0).enabled());
        assertEquals(true, call("pauseMicrophone"));
        assertFalse(local.getAudioTracks().get(0).enabled());
        assertEquals(true, call("resumeCamera"));
        assertTrue(local.getVideoTracks().get(0).enabled());
        assertEquals(true, call("resumeMicrophone"));
        assertTrue(local.getAudioTracks().get(0).enabled());
    }

    @Test
    public void turnLightOnAndOffSwitchTheCapturersLight() {
        startVideo();
        Object camera = field(field(presenter(), "connection"), "videoCapturer");
        assertEquals(true, call("turnLightOn"));
        // The light is switched asynchronously, so the flag is polled.
        await(() -> (boolean) field(camera, "lightOn"));
        assertEquals(true, call("turnLightOff"));
        await(() -> !(boolean) field(camera, "lightOn"));
    }

    @Test
    public void switchCameraSwitchesOnlyToTheOtherCamera() {
        // startVideo asks for the front camera.
        startVideo();
        // A true argument asks for the front camera; asking for the one already in use answers
        // false and changes nothing.
        assertEquals(false, call("switchCamera", true));
        assertEquals(true, call("switchCamera", false));
        awaitEvent("updateLocalStream", "useBackCamera", true);
        // Cleared so that the next wait can only be met by the event from the second switch.
        events.clear();
        assertEquals(true, call("switchCamera", true));
        awaitEvent("updateLocalStream", "useBackCamera", false);
    }

    @Test
    public void setFilterHandsEachTypesFilterToTheCapturePipelineAndAnUnknownTypeNone() {
        startVideo();
        // The camera's next frame is drawn through it.
        assertEquals(true, call("setFilter", "mono", null, null));
        GPUImageFilter mono = presenter().getFilter();
        assertSame(GrayBackgroundFilter.class, mono.getClass());
        // The filter is initialized only once a camera frame has been drawn through it.
        await(mono::isInitialized);

        Map<String, Class<?>> types = new HashMap<>();
        types.put("mosaic", MosaicFilter.class);
        types.put("mosaicHalf", PartialMosaicFilter.class);
        types.put("beauty", BeautyFilter.class);
        types.put("beautyRetro", BeautyRetroFilter.class);
        types.put("beautyVivid", BeautyVividFilter.class);
        types.put("beautySoft", BeautySoftFilter.class);
        types.put("beautyMono", BeautyMonoFilter.class);
        types.put("hige", BitmapFilter.class);
        // Each type builds its own filter class, all given 40 and 20.
        for (Map.Entry<String, Class<?>> type : types.entrySet()) {
            call("setFilter", type.getKey(), 40.0, 20.0);
            assertSame(type.getKey(), type.getValue(), presenter().getFilter().getClass());
        }
        // Beauty factors are percentages, mosaic factors tenths.
        call("setFilter", "beautyCool", 40.0, 20.0);
        GPUImageFilter cool = presenter().getFilter();
        assertSame(BeautyCoolFilter.class, cool.getClass());
        // 40 / 100 = 0.4 and 20 / 100 = 0.2.
        assertEquals(0.4f, (float) field(cool, "intensity"), 1e-6);
        assertEquals(0.2f, (float) field(cool, "secondaryIntensity"), 1e-6);
        call("setFilter", "mosaic", 5.0, null);
        GPUImageFilter mosaic = presenter().getFilter();
        // 5 / 10 = 0.5.
        assertEquals(0.5f, (float) field(mosaic, "intensity"), 1e-6);
        // mosaicArea is the same mosaic, over a region.
        call("setFilter", "mosaicArea", 3.0, 0.1, 0.2, 0.3, 0.4);
        assertSame(mosaic, presenter().getFilter());
        // Sets 3 / 10 = 0.3 on the same instance, and the region's height comes from the last
        // number, 0.4.
        assertEquals(0.3f, (float) field(mosaic, "intensity"), 1e-6);
        assertEquals(0.4f, (float) field(field(mosaic, "region"), "height"), 1e-6);

        assertEquals(true, call("setFilter", "sepia", null, null));
        // "sepia" is not a known type, so the filter is cleared, though the call still answers
        // true.
        assertNull(presenter().getFilter());
    }

    @Test
    public void disconnectCloses() {
        connect();
        assertEquals(true, call("disconnect"));
        awaitEvent("close");
    }

    @Test
    public void releaseIsAnsweredOnceAndANewStartBuildsANewStream() {
        StreamWrapper first = startVideo();
        // The reply to release is delayed, so no answer arrives before the main looper runs.
        List<Object> answers = answers(CONTROLLER, "release");
        assertEquals(0, answers.size());
        // One second of the main looper brings exactly one true answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(true), answers);
        // Two more seconds bring no second answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, answers.size());

        events.clear();
        // A start after release builds a new stream instead of reusing the released one.
        StreamWrapper second = startVideo();
        assertNotSame(first, second);
        List<Object> frames = new CopyOnWriteArrayList<>();
        second.getVideoTracks().get(0).addSink(frames::add);
        // Frames reaching the new track show that its capture runs.
        await(() -> !frames.isEmpty());
    }

    @Test
    public void callsBeforeOrAfterTheActivityAnswerFalseAndUnknownOrNullMethodsAreNotImplemented() {
        // A plugin attached to the engine but not to an activity; the binding files each of its
        // handlers under "early " plus the channel name, apart from the host plugin's handlers.
        new WebRtcPlugin().onAttachedToEngine(new FlutterPluginBinding(activity,
                (name, handler) -> handlers.put("early " + name, handler), (id, factory) -> { }));
        // Without an activity, a known method answers false.
        assertEquals(Arrays.asList(false), answers("early " + CONTROLLER, "initialize"));
        assertEquals(Arrays.asList(NOT_IMPLEMENTED), answers("early " + CONTROLLER, null));

        // Unknown and null method names are answered as not implemented.
        assertEquals(NOT_IMPLEMENTED, call("startRecording"));
        assertEquals(NOT_IMPLEMENTED, call(null));

        // After detaching from the activity, known methods answer false again.
        plugin.onDetachedFromActivity();
        assertEquals(false, call("initialize"));
    }

    @Test
    public void theMicrophoneLevelIsSentAsUpdateMicVolume() {
        // The shadow AudioRecord reads its samples from this source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Each read takes about 20 ms, which paces the loop that reads the microphone.
                sleep(20);
                // Every byte is 30, so the level reported must be 30.
                for (int i = 0; i < size; i++) {
                    buffer.put(i, (byte) 30);
                }
                return size;
            }
        });
        startVideo();
        await(() -> events.stream().anyMatch(e -> e.get("event").equals("updateMicVolume")
                && (float) e.get("volume") == 30f));
    }
}
