// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

/** Two cameras: "0" faces back and "1" faces front. */
public interface CameraEnumerator {
    /**
     * Always these two names here, whatever cameras the device has; in the library this method is
     * abstract, and its camera enumerators list the real devices.
     */
    default String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    default boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    default CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler);
    }
}
