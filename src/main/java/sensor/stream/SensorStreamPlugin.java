/*
 * On attach, makes one event channel per sensor type on the engine's messenger and gives each its
 * own SensorStreamHandler over the shared SensorManager; on detach, clears the three handlers so
 * the channels stop answering. The channel fields link the two calls, so detach needs a previous
 * attach.
 */
package sensor.stream;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Streams the motion sensors to Flutter: one event channel per sensor, each served by a
 * SensorStreamHandler while the plug-in is attached to the engine.
 */
public class SensorStreamPlugin implements FlutterPlugin {
    // The channel names must match the names the Dart side uses.
    private static final String ACCELEROMETER_CHANNEL = "plugins.its.webrtc/sensors/accelerometer";
    private static final String LINEAR_ACCELERATION_CHANNEL = "plugins.its.webrtc/sensors/linear_acceleration";
    private static final String GYROSCOPE_CHANNEL = "plugins.its.webrtc/sensors/gyroscope";

    private EventChannel accelerometerChannel;
    private EventChannel linearAccelerationChannel;
    private EventChannel gyroscopeChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        final BinaryMessenger messenger = binding.getBinaryMessenger();
        // One SensorManager from the application context serves all three handlers.
        final SensorManager sensorManager =
                (SensorManager) binding.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometerChannel = register(messenger, ACCELEROMETER_CHANNEL, sensorManager, Sensor.TYPE_ACCELEROMETER);
        linearAccelerationChannel = register(messenger, LINEAR_ACCELERATION_CHANNEL, sensorManager,
                Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscopeChannel = register(messenger, GYROSCOPE_CHANNEL, sensorManager, Sensor.TYPE_GYROSCOPE);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handlers are cleared; the channel objects stay in the fields until the next
        // attach replaces them.
        accelerometerChannel.setStreamHandler(null);
        linearAccelerationChannel.setStreamHandler(null);
        gyroscopeChannel.setStreamHandler(null);
    }

    /**
     * Creates the channel and sets its handler at once, so the handler is registered with the
     * messenger under that name before any listener arrives.
     */
    private static EventChannel register(BinaryMessenger messenger, String name, SensorManager sensorManager,
            int sensorType) {
        final EventChannel channel = new EventChannel(messenger, name);
        channel.setStreamHandler(new SensorStreamHandler(sensorManager, sensorType));
        return channel;
    }
}
