// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import android.opengl.EGL14;

/** An EGL context holder; GL is a no-op here, so it only hands out its context. */
public class EglBase {
    public interface Context {
    }

    public static final int[] CONFIG_PLAIN = {
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
    };

    private final Context context = new Context() {
    };

    /**
     * Both arguments are ignored and no EGL context is made, where the library creates one that
     * shares sharedContext.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    public static EglBase create(Context sharedContext) {
        return create(sharedContext, CONFIG_PLAIN);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createDummyPbufferSurface() {
    }

    public void makeCurrent() {
    }

    public void release() {
    }
}
