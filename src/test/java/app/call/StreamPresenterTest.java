/*
 * Drives StreamPresenter end to end: each test starts a MediaServer on loopback with one TURN
 * entry and builds presenters through helpers that register them for teardown. RecordingView turns
 * each view callback into one text line, so tests await an exact line instead of counting on
 * timing. Some checks read private fields by reflection to see the ICE servers or to call the
 * WebRtcClient directly. setUp paces the shadow microphone and fills its reads with micSample, so
 * a test can switch between silence and a signal, and tearDown disconnects and disposes every
 * presenter before stopping the server.
 */
package app.call;

import static app.audio.FlutterHost.await;
import static app.audio.FlutterHost.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.webrtc.PeerConnection;

/** Each test drives StreamPresenters against a running media-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamPresenterTest {
    private static final String ROOM = "room";
    /**
     * The capture size most tests pass to startVideo.
     */
    private static final VideoSize VGA = new VideoSize("VGA", 640, 480);

    private MediaServer server;
    private String url;
    private Activity activity;
    private final List<StreamPresenter> presenters = new ArrayList<>();
    /** Every byte the microphone records. */
    private volatile byte micSample = 0;

    /** Records each callback as one line, e.g. "publisherAdded alice camera=true mic=false". */
    private static class RecordingView implements ExtendedPresenterView {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<Float> levels = new CopyOnWriteArrayList<>();
        /**
         * Set on the callback thread and polled by await, hence volatile.
         */
        volatile StreamWrapper localStream;

        private void add(String call) {
            calls.add(call);
        }

        private void add(String call, StreamWrapper s) {
            // The id is printed as is, so a local stream that never connected shows up as "null",
            // as in the mic-level test.
            add(call + " " + s.getId() + " video=" + s.isVideoEnabled()
                    + " audio=" + s.isAudioEnabled());
        }

        /**
         * Matches a whole line exactly, so a line with different flags never satisfies a wait.
         */
        boolean has(String call) {
            return calls.contains(call);
        }

        @Override
        public void onRemoteStreamAdded(StreamWrapper s) { add("remoteStreamAdded", s); }
        @Override
        public void onLocalStreamAdded(StreamWrapper s, boolean back) {
            localStream = s;
            add("localStreamAdded", s);
        }
        @Override
        public void onLocalStreamUpdated(StreamWrapper s, boolean back) {
            add("localStreamUpdated", s);
        }
        @Override
        public void onRemoteStreamUpdated(StreamWrapper s) { add("remoteStreamUpdated", s); }
        @Override
        public void onRemoteStreamRemoved(StreamWrapper s) {
            add("remoteStreamRemoved " + s.getId());
        }
        @Override
        public void onPlayAudioStreamAdded(StreamWrapper s) { add("playAudioAdded " + s.getId()); }
        @Override
        public void onPlayAudioStreamRemoved(StreamWrapper s) {
            add("playAudioRemoved " + s.getId());
        }
        @Override
        public void onPublisherAdded(Publisher p) {
            add("publisherAdded " + p.getRoomUserHash() + " camera=" + p.cameraOn
                    + " mic=" + p.micOn);
        }
        @Override
        public void onPublisherRemoved(Publisher p) {
            add("publisherRemoved " + p.getRoomUserHash());
        }
        @Override
        public void onVideoSizeChanged(VideoSize v) {
            add("videoSize " + v.getWidth() + "x" + v.getHeight());
        }
        @Override
        public void onAspectRatio(double ratio) { add("aspectRatio " + ratio); }
        @Override
        public void onRotationAngle(int angle) { add("rotationAngle " + angle); }
        @Override
        public void onAudioLevel(float level) { levels.add(level); }
        @Override
        public void onOpen() { add("open"); }
        @Override
        public void onDisconnected(int code) { add("disconnected " + code); }
        @Override
        public void onError(CallCommand command, String message) { add("error " + command); }
        @Override
        public void onLocalStreamRemoved(StreamWrapper s) { add("localStreamRemoved"); }
        @Override
        public void onReleased() { add("released"); }
        @Override
        public void onStateUpdate(LogEntry log) { }
    }

    @Before
    public void setUp() {
        Map<String, Object> turn = new HashMap<>();
        turn.put("urls", Arrays.asList("turn:127.0.0.1:3478"));
        turn.put("username", "user");
        turn.put("credential", "secret");
        server = new MediaServer(0, Arrays.asList(turn));
        // The socket URL is built from the port that start reports.
        url = "http://127.0.0.1:" + server.start() + "/socket.io";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow recorder answers at once; pace it like a microphone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Each read sleeps 20 ms, so audio levels arrive at a steady pace rather than in a
                // tight loop.
                sleep(20);
                for (int i = 0; i < size; i++) {
                    // Absolute puts fill the buffer without moving its position.
                    buffer.put(i, micSample);
                }
                // Always reports a full read of the requested size.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        for (StreamPresenter presenter : presenters) {
            // Disconnects before disposing, for presenters that connected and ones that never did.
            presenter.disconnect();
            presenter.dispose();
        }
        // The source provider is static, so it is cleared to keep it from reaching later tests.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    private StreamPresenter presenter(RecordingView view) {
        StreamPresenter presenter = new StreamPresenter();
        presenter.setView(view);
        presenter.init(activity, new EglHolder(), false);
        presenters.add(presenter);
        return presenter;
    }

    private StreamPresenter connected(String name, RecordingView view, boolean autoPublish) {
        StreamPresenter presenter = presenter(view);
        presenter.connect(url, ROOM, name, autoPublish);
        // Returns only once the view has seen "open", so callers can publish or view at once.
        await(() -> view.has("open"));
        return presenter;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static List<String> iceServers(StreamPresenter presenter) throws Exception {
        List<String> list = new ArrayList<>();
        Object client = field(presenter, "connection");
        for (Object o : (List<?>) field(client, "iceServers")) {
            PeerConnection.IceServer server = (PeerConnection.IceServer) o;
            // One line per server as "url user:password", which the assertions compare as plain
            // strings.
            list.add(server.url + " " + server.username + ":" + server.password);
        }
        return list;
    }

    @Test
    public void connectOpensAndListsThePublishersAlreadyInTheRoomWithTheirIceServers()
            throws Exception {
        StreamPresenter alice = presenter(new RecordingView());
        alice.startVideo(VGA, 0, true, false, true, 1000);
        alice.connect(url, ROOM, "alice", true);
        // Waits until the server knows the first member, so the second one joins a room that
        // already has a publisher.
        await(() -> server.publisher(ROOM, "alice") != null);

        RecordingView bob = new RecordingView();
        StreamPresenter bobPresenter = connected("bob", bob, true);
        await(() -> bob.has("publisherAdded alice camera=true mic=false"));
        // The member that is already in the room is reported exactly once.
        assertEquals(1, bob.calls.stream().filter(c -> c.startsWith("publisherAdded")).count());
        // With no URLs of its own, the presenter uses the server's TURN entry together with its
        // credentials.
        assertEquals(Arrays.asList("turn:127.0.0.1:3478 user:secret"), iceServers(bobPresenter));

        // The caller's own URLs replace the server's and keep its credentials.
        RecordingView carol = new RecordingView();
        StreamPresenter carolPresenter = presenter(carol);
        carolPresenter.setIceServers(Arrays.asList("stun:127.0.0.1:1", "turn:127.0.0.1:2"));
        carolPresenter.connect(url, ROOM, "carol", true);
        await(() -> carol.has("open"));
        assertEquals(Arrays.asList("stun:127.0.0.1:1 user:secret", "turn:127.0.0.1:2 user:secret"),
                iceServers(carolPresenter));
    }

    @Test
    public void startVideoAddsTheLocalStreamAndPublishesItsFlagsBitrateAndAngle() {
        RecordingView bob = new RecordingView();
        connected("bob", bob, true);
        RecordingView alice = new RecordingView();
        StreamPresenter presenter = connected("alice", alice, true);
        presenter.setRotationAngle(90);
        assertTrue(presenter.startVideo(VGA, 0, true, false, true, 2_500_000));
        await(() -> alice.has("localStreamAdded alice video=true audio=false"));

        await(() -> bob.has("publisherAdded alice camera=true mic=false"));
        // The 2_500_000 passed to startVideo reaches the server as 2500 kilobits, so the bitrate
        // is given in bits per second: 2_500_000 / 1000 = 2500.
        assertEquals(2500, server.publisher(ROOM, "alice").get("maxBitrateKbs"));
        // A quarter turn swaps the captured 640x480 frames.
        List<String> sizes = new CopyOnWriteArrayList<>();
        alice.localStream.getVideoTracks().get(0).addSink(frame ->
                sizes.add(frame.getRotatedWidth() + "x" + frame.getRotatedHeight()));
        // Waits for the first local frame before reading its size.
        await(() -> !sizes.isEmpty());
        assertEquals("480x640", sizes.get(0));
    }

    @Test
    public void publishAndStopPublishAreSeenByTheOtherMember() {
        RecordingView bob = new RecordingView();
        connected("bob", bob, true);
        RecordingView alice = new RecordingView();
        // autoPublish is false, so nothing is published until publish is called.
        StreamPresenter presenter = connected("alice", alice, false);
        presenter.startVideo(VGA, 0, true, true, true, 1000);
        await(() -> alice.localStream != null);
        assertTrue(presenter.publish());
        await(() -> bob.has("publisherAdded alice camera=true mic=true"));

        presenter.stopPublish();
        await(() -> bob.has("publisherRemoved alice"));
    }

    @Test
    public void viewShowsTheRemoteStreamAndItsTogglesUntilStopView() throws Exception {
        RecordingView alice = new RecordingView();
        StreamPresenter alicePresenter = connected("alice", alice, true);
        alicePresenter.startVideo(VGA, 0, true, true, true, 1000);
        await(() -> server.publisher(ROOM, "alice") != null);
        RecordingView bob = new RecordingView();
        StreamPresenter bobPresenter = connected("bob", bob, true);
        await(() -> bob.has("publisherAdded alice camera=true mic=true"));

        // True means the view request went out; the stream itself is awaited next.
        assertTrue(bobPresenter.view("alice"));
        await(() -> bob.has("remoteStreamAdded alice video=true audio=true"));

        alicePresenter.disableCamera();
        await(() -> alice.has("localStreamUpdated alice video=false audio=true"));
        await(() -> bob.has("remoteStreamUpdated alice video=false audio=true"));
        // bob saw camera and mic on before the toggles, so wait for this toggle's own updates:
        // the mic must go off only once the camera is on, or with both off alice unpublishes.
        bob.calls.clear();
        alicePresenter.enableCamera();
        await(() -> alice.has("localStreamUpdated alice video=true audio=true"));
        await(() -> bob.has("remoteStreamUpdated alice video=true audio=true"));
        alicePresenter.disableMic();
        await(() -> alice.has("localStreamUpdated alice video=true audio=false"));
        await(() -> bob.has("remoteStreamUpdated alice video=true audio=false"));

        bobPresenter.stopView("alice");
        await(() -> bob.has("remoteStreamRemoved alice"));
        // A name that is not viewed is answered false, not left waiting.
        ((WebRtcClient) field(bobPresenter, "connection")).stopView2("alice").test()
                .awaitDone(5, TimeUnit.SECONDS).assertResult(false);
    }

    @Test
    public void videoSizeAspectRatioAndRotationChangesReportTheNewValues() {
        RecordingView alice = new RecordingView();
        StreamPresenter presenter = presenter(alice);
        // Before startVideo there is no local stream, so the change is reported as an error on
        // that command.
        presenter.setAspectRatio(1.5);
        await(() -> alice.has("error changeAspectRatio"));

        presenter.startVideo(VGA, 0, true, true, true, 1000);
        await(() -> alice.localStream != null);
        presenter.setVideoSize(new VideoSize("HD", 1280, 720));
        await(() -> alice.has("videoSize 1280x720"));
        presenter.setAspectRatio(1.5);
        await(() -> alice.has("aspectRatio 1.5"));
        presenter.setRotation(180);
        await(() -> alice.has("rotationAngle 180"));
    }

    @Test
    public void aPushedPlayAudioOpensAStreamAndStopAudioRemovesIt() {
        RecordingView bob = new RecordingView();
        connected("bob", bob, true);
        // The server pushes play and stop for a named audio without any member asking.
        server.playAudio(ROOM, "chime");
        await(() -> bob.has("playAudioAdded chime"));
        server.stopAudio(ROOM, "chime");
        await(() -> bob.has("playAudioRemoved chime"));
    }

    @Test
    public void theMicLevelIsZeroWhileTheMicIsOff() {
        // Any nonzero sample gives a level above 0 once the mic is on.
        micSample = 40;
        RecordingView alice = new RecordingView();
        StreamPresenter presenter = presenter(alice);
        presenter.startVideo(VGA, 0, true, true, true, 1000);
        await(() -> alice.levels.stream().anyMatch(level -> level > 0));

        presenter.disableMic();
        // This presenter never connected, so the local stream's id prints as null.
        await(() -> alice.has("localStreamUpdated null video=true audio=false"));
        alice.levels.clear();
        // The list is cleared first so only levels measured after the mic went off are checked, at
        // least three of them.
        await(() -> alice.levels.size() >= 3);
        assertTrue(alice.levels.toString(), alice.levels.stream().allMatch(level -> level == 0));
    }

    @Test
    public void disconnectAndLosingTheServerAreReported() {
        RecordingView alice = new RecordingView();
        connected("alice", alice, true).disconnect();
        // A deliberate disconnect reports code 0.
        await(() -> alice.has("disconnected 0"));

        RecordingView bob = new RecordingView();
        connected("bob", bob, true);
        server.stop();
        // Losing the server shows up as an error on the network command.
        await(() -> bob.has("error network"));
    }

    @Test
    public void callsBeforeInitBeforeConnectOrAfterDisposeAnswerFalseOrDoNothing() {
        RecordingView alice = new RecordingView();
        StreamPresenter presenter = new StreamPresenter();
        presenter.setView(alice);
        presenters.add(presenter);
        // Before init, startVideo answers false, and the connect after it does nothing.
        assertFalse(presenter.startVideo(VGA, 0, true, true, true, 1000));
        presenter.connect(url, ROOM, "alice", true);
        assertFalse(presenter.publish());
        assertFalse(presenter.view("bob"));

        presenter.init(activity, new EglHolder(), false);
        // Once init has run but with no connection, publish and view still answer false.
        assertFalse(presenter.publish());
        assertFalse(presenter.view("bob"));
        presenter.dispose();
        // After dispose, the presenter refuses startVideo and ignores connect again.
        assertFalse(presenter.startVideo(VGA, 0, true, true, true, 1000));
        presenter.connect(url, ROOM, "alice", true);
        // Gives any late callback time to arrive and runs the main looper, so an empty list means
        // none were sent.
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), alice.calls);
    }
}
