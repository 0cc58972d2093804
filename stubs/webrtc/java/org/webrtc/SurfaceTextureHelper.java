// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

/** A thread with a handler and the OES texture a camera draws its frames into. */
public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final int oesTextureId;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        int[] textures = new int[1];
        // Made on the caller's thread with no EGL context, where the library makes it on the
        // helper's thread in its own context.
        GLES20.glGenTextures(1, textures, 0);
        oesTextureId = textures[0];
    }

    public Handler getHandler() {
        return handler;
    }

    int getOesTextureId() {
        return oesTextureId;
    }

    public void dispose() {
        handler.post(() -> {
            GLES20.glDeleteTextures(1, new int[] {oesTextureId}, 0);
            thread.quitSafely();
        });
    }
}
