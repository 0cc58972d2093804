/*
 * Streams readings from one Android sensor type to Dart over an event channel. onListen builds a
 * listener bound to the given sink and registers it, and onCancel unregisters that same listener.
 */
package sensor.stream;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.flutter.plugin.common.EventChannel;

class SensorStreamHandler implements EventChannel.StreamHandler {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private SensorEventListener sensorListener;

    SensorStreamHandler(SensorManager sensorManager, int sensorType) {
        this.sensorManager = sensorManager;
        // getDefaultSensor returns null when the device has no sensor of this type.
        sensor = sensorManager.getDefaultSensor(sensorType);
    }

    SensorEventListener createListener(final EventChannel.EventSink events) {
        return new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Copies the float readings into a new double array of the same length, so each
                // event sends every value.
                double[] values = new double[event.values.length];
                for (int i = 0; i < event.values.length; i ++) {
                    values[i] = event.values[i];
                }
                events.success(values);
            }
        };
    }

    @Override
    public void onCancel(Object args) {
        // Unregisters the listener made by the most recent onListen.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        sensorListener = createListener(events);
        // Readings are requested at SENSOR_DELAY_NORMAL.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
