// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    /**
     * captureToTexture is ignored here.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
