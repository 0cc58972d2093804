/*
 * Attaches SensorStreamPlugin to a binding whose messenger records each channel's handler, then
 * checks that listening on the accelerometer channel forwards a sensor event to the sink as a
 * double array and that cancelling stops delivery.
 */
package sensor.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorStreamPluginTest {
  @Test
  public void accelerometerReadingsReachTheSinkUntilCancel() {
    Context context = RuntimeEnvironment.getApplication();
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Robolectric's SensorManager lists no sensors until one is added here.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensorManager).addSensor(accelerometer);
    Map<String, Object> handlers = new HashMap<>();
    // handlers::put serves as the BinaryMessenger, so every channel the plugin sets up leaves its
    // handler under its name; platform views are ignored.
    new SensorStreamPlugin().onAttachedToEngine(
        new FlutterPluginBinding(context, handlers::put, (id, factory) -> {}));

    EventChannel.StreamHandler handler =
        (EventChannel.StreamHandler) handlers.get("plugins.its.webrtc/sensors/accelerometer");
    List<Object> events = new ArrayList<>();
    // events::add is the sink's success method, so each event the plugin sends lands in events.
    handler.onListen(null, events::add);
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, -9.75f, 2f}).build());
    assertEquals(1, events.size());
    // 0.5, -9.75 and 2 are exact in float, so widening to double keeps them and a tolerance of 0
    // holds.
    assertArrayEquals(new double[] {0.5, -9.75, 2}, (double[]) events.get(0), 0);

    handler.onCancel(null);
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 1f, 1f}).build());
    assertEquals(1, events.size());
  }
}
