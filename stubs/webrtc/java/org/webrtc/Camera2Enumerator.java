// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        // Checks the SDK level only; WebRTC also refuses devices with a camera at the LEGACY
        // hardware level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
