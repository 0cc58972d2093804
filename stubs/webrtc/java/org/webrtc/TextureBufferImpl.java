// Stand-in for the WebRTC Android library (org.webrtc), whose served builds are native code that
// cannot load here. Plain Java: only what the project calls.

package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/**
 * A GL texture as a frame buffer. The stand-in converts nothing to I420, so the matrix, handler and
 * converter are taken and not used; release runs the release callback once.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private Runnable releaseCallback;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
            Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * There is no reference count here: the first call runs the callback, where the library counts
     * retain calls and runs it at zero.
     */
    @Override
    public synchronized void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
            releaseCallback = null;
        }
    }
}
