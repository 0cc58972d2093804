/*
 * Drives the call and sensor plug-ins from start to finish under Robolectric, with a messenger and
 * a view registry that are plain map puts, so every handler a plug-in registers can be fetched by
 * channel name and invoked directly. The run sends the controller calls a Dart app would, prints
 * each answer and event, and records event names and answered method names in one list that every
 * wait reads. Because that list keeps everything, a wait also finds an event that arrived before
 * it began.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import app.audio.WebRtcPlugin;
import app.call.EglHolder;
import app.call.StreamPresenter;
import app.call.VideoSize;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import sensor.stream.SensorStreamPlugin;

/**
 * The start: Flutter's part and no more. Robolectric hosts Android (an Activity, the main looper,
 * the audio and sensor services) and this class plays the Flutter engine: it keeps the handlers the
 * plug-ins give its messenger and view registry, makes the calls a Dart app would and prints every
 * answer and event. A second participant publishes in the same room on the media-server stand-in.
 * JUnit only hosts Robolectric here; run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Channel name to the handler object a plug-in registered for it; listen and callOn cast it
     * back to a stream or method-call handler, so a name looked up before onAttachedToEngine gives
     * null and fails.
     */
    private final Map<String, Object> handlers = new HashMap<>();
    /**
     * Event names from Map events and method names from successful answers share this list; being
     * copy-on-write, contains can iterate while entries are added.
     */
    private final List<Object> received = new CopyOnWriteArrayList<>();

    @Test
    public void run() {
        MediaServer server = new MediaServer(0, new ArrayList<>());
        // The value start returns is the port put into the socket.io URL that both clients use.
        String url = "http://127.0.0.1:" + server.start() + "/socket.io";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the sensor with the shadow manager lets the event sent below reach listeners
        // of that type.
        shadowOf(sensors).addSensor(accelerometer);

        // The engine attaches the plug-ins with its messenger and view registry, then the activity.
        Map<String, PlatformViewFactory> factories = new HashMap<>();
        BinaryMessenger messenger = handlers::put;
        FlutterPluginBinding binding = new FlutterPluginBinding(activity.getApplicationContext(),
                messenger, factories::put);
        WebRtcPlugin plugin = new WebRtcPlugin();
        plugin.onAttachedToEngine(binding);
        new SensorStreamPlugin().onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
        // Listening must come after the plug-ins are attached, since only then are their handlers
        // in the map.
        listen("plugins.its.webrtc/mspevent");
        listen("plugins.its.webrtc/sensors/accelerometer");
        // Sent only after the accelerometer channel is listened to, so a listener is already
        // registered to receive it.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build());

        call("initialize");
        call("connect", url, "room", "alice", false, new ArrayList<>());
        waitFor("open");
        // Each waitFor runs the looper until the named event is recorded on any listened channel,
        // and fails after 20 s if it never comes.
        call("startVideo", "VGA", 640, 480, 0.0, 1000, true, true, true, 0);
        waitFor("addLocalStream");
        call("publish");
        call("setFilter", "beauty", 50.0, null);

        // A second participant joins the room and, once joined, publishes (auto-publish).
        StreamPresenter bob = new StreamPresenter();
        bob.init(Robolectric.buildActivity(Activity.class).setup().get(), new EglHolder(), false);
        bob.connect(url, "room", "bob", true);
        bob.startVideo(new VideoSize("VGA", 640, 480), 0, true, true, true, 1000);
        // Waiting for addPublisher first means bob is already publishing when view asks for him.
        waitFor("addPublisher");
        call("view", "bob");
        waitFor("addRemoteStream");

        // A platform view, as the engine makes one for a Dart widget, showing the local camera.
        PlatformView view = factories.get("plugins.its.webrtc/mspview").create(activity, 1, null);
        listen("plugins.its.webrtc/mspviewevent_1");
        callOn("plugins.its.webrtc/mspview_1", "attach", "local", true);
        // Recorded in the same list as controller events, since the view's event channel is
        // listened to with the same callback.
        waitFor("frameResolutionChanged");
        view.dispose();

        call("release");
        // release is recorded only when its Result gets success, and until also catches an answer
        // given on a later looper turn.
        until(() -> received.contains("release"));
        bob.dispose();
        plugin.onDetachedFromActivity();
        server.stop();
    }

    private void listen(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, event -> {
            // Double arrays print through Arrays.toString; any other event prints with its own
            // toString.
            System.out.println(channel + " event: "
                    + (event instanceof double[] ? Arrays.toString((double[]) event) : event));
            if (event instanceof Map) {
                // Only Map events are recorded, by their "event" value; arrays and other events
                // are only printed.
                received.add(((Map<?, ?>) event).get("event"));
            }
        });
    }

    private void call(String method, Object... args) {
        callOn("plugins.its.webrtc/mspcontroller", method, args);
    }

    /**
     * Arguments become a mutable ArrayList; only success records the method name, so waiting on a
     * call answered with notImplemented times out.
     */
    private void callOn(String channel, String method, Object... args) {
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(
                new MethodCall(method, new ArrayList<>(Arrays.asList(args))),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(method + " -> " + result);
                        received.add(method);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(method + " -> not implemented");
                    }
                });
    }

    private void waitFor(String event) {
        until(() -> received.contains(event));
    }

    /** Runs the main looper, as Android would, until the condition holds (20 s at most). */
    private static void until(BooleanSupplier condition) {
        // The deadline is in real time while the looper's clock is virtual; each round idles it 20
        // ms and sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("nothing came in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
