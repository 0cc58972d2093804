/*
 * Base class for plug-in tests: each test gets a fresh activity and plug-in wired to a map-backed
 * messenger and registry, with the main event channel recorded into events. Calls go through
 * answers, which returns a live list, or call, which demands a single immediate answer; awaitEvent
 * and await run the main looper until something arrives. connect, publishAs and startVideo build
 * common states, starting one shared media server lazily, and detach undoes all of it.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.call.EglHolder;
import app.call.StreamPresenter;
import app.call.StreamWrapper;
import app.call.VideoSize;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays Flutter's part for the plug-in tests: the messenger keeps the channels' handlers, the
 * registry the view factories; calls go in as MethodCalls and answers and events are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlutterHost {
    static final String CONTROLLER = "plugins.its.webrtc/mspcontroller";
    static final String ROOM = "room";

    /** What Result.notImplemented records. */
    static final Object NOT_IMPLEMENTED = "notImplemented";

    final Map<String, Object> handlers = new HashMap<>();
    final Map<String, PlatformViewFactory> factories = new HashMap<>();
    /**
     * Copy-on-write, so awaitEvent can iterate while event callbacks add to it.
     */
    final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    /**
     * Other room members made by publishAs, disconnected and disposed in detach.
     */
    final List<StreamPresenter> others = new ArrayList<>();
    Activity activity;
    WebRtcPlugin plugin;
    /**
     * Null until startServer, so tests that never connect start no server.
     */
    MediaServer server;
    String url;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new WebRtcPlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(activity.getApplicationContext(),
                handlers::put, factories::put));
        plugin.onAttachedToActivity(() -> activity);
        // listen comes after the engine attach, since only then is the event channel's handler in
        // the map.
        listen("plugins.its.webrtc/mspevent", events);
    }

    @After
    public void detach() {
        // Other members leave first, then the plug-in disconnects and detaches, and the static
        // streams map is emptied so the next test starts without this one's streams.
        for (StreamPresenter other : others) {
            other.disconnect();
            other.dispose();
        }
        answers(CONTROLLER, "disconnect");
        plugin.onDetachedFromActivity();
        WebRtcPlugin.streams.clear();
        // Clears any audio source a test gave the shadow microphone.
        ShadowAudioRecord.clearSource();
        // Stopped only if some helper started it.
        if (server != null) {
            server.stop();
        }
    }

    void listen(String channel, List<Map<?, ?>> into) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null,
                event -> into.add((Map<?, ?>) event));
    }

    /** Sends a call as Flutter does and returns every answer it has got so far. */
    List<Object> answers(String channel, String method, Object... args) {
        // Live and copy-on-write: answers given later, from the looper or other threads, still
        // appear in the returned list.
        List<Object> answers = new CopyOnWriteArrayList<>();
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(
                new MethodCall(method, new ArrayList<>(Arrays.asList(args))),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // A null result is stored as the string "null" so it can still be counted
                        // and compared.
                        answers.add(result == null ? "null" : result);
                    }

                    @Override
                    public void notImplemented() {
                        answers.add(NOT_IMPLEMENTED);
                    }
                });
        return answers;
    }

    /** The one answer a controller call got at once. */
    Object call(String method, Object... args) {
        List<Object> answers = answers(CONTROLLER, method, args);
        // Exactly one answer must have come synchronously; a late or missing answer fails with the
        // method name as the message.
        assertEquals(method, 1, answers.size());
        return answers.get(0);
    }

    /** Waits for an event of that name whose given keys have the given values, and returns it. */
    Map<?, ?> awaitEvent(String name, Object... keysAndValues) {
        // A one-element array lets the lambda hand the match out, since captured locals must be
        // effectively final.
        Map<?, ?>[] found = new Map<?, ?>[1];
        await(() -> {
            for (Map<?, ?> event : events) {
                boolean match = name.equals(event.get("event"));
                // keysAndValues alternates key and value, compared with the expected value's
                // equals, so an odd length or a null expected value throws. Example: ("open", "k",
                // 1) matches the earliest event named open whose k is 1.
                for (int i = 0; match && i < keysAndValues.length; i += 2) {
                    match = keysAndValues[i + 1].equals(event.get(keysAndValues[i]));
                }
                if (match) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper, with real time passing for the other threads, until the condition. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // The looper is idled before every check, so work already posted runs once even if the
            // condition holds at the start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is in real time; missing it throws an AssertionError with this message.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** initialize, then startVideo of a 640x480 camera with the microphone. */
    StreamWrapper startVideo() {
        assertEquals(true, call("initialize"));
        assertEquals(true, call("startVideo", "VGA", 640, 480, 0.0, 1000, true, true, true, 0));
        awaitEvent("addLocalStream");
        // Read from the plug-in's static map, which detach clears between tests.
        return WebRtcPlugin.streams.get("local");
    }

    void startServer() {
        // Repeated calls reuse the first server, so connect and publishAs meet in one room.
        if (server == null) {
            server = new MediaServer(0, new ArrayList<>());
            url = "http://127.0.0.1:" + server.start() + "/socket.io";
        }
    }

    /** initialize, then connect to the media server as "alice". */
    void connect() {
        startServer();
        assertEquals(true, call("initialize"));
        assertEquals(true, call("connect", url, ROOM, "alice", false, new ArrayList<>()));
        awaitEvent("open");
    }

    /** Another member of the room who publishes camera and microphone once joined. */
    void publishAs(String name) {
        startServer();
        StreamPresenter other = new StreamPresenter();
        others.add(other);
        other.init(Robolectric.buildActivity(Activity.class).setup().get(), new EglHolder(), false);
        other.connect(url, ROOM, name, true);
        other.startVideo(new VideoSize("VGA", 640, 480), 0, true, true, true, 1000);
        // Waits on the server's own record of the publisher, not on an event alice receives, so it
        // works before alice connects.
        await(() -> server.publisher(ROOM, name) != null);
    }

    static Object field(Object owner, String name) {
        // Walks from the runtime class up through superclasses, returning the first field of that
        // name, so a subclass field hides one above it.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    /** The playout gain of the stream's audio track. */
    static double volume(StreamWrapper stream) {
        // Reads the first audio track's private volume field; the cast to double unboxes, so a
        // non-Double value throws.
        return (double) field(stream.getAudioTracks().get(0), "volume");
    }
}
