/*
 * Renders one input texture per call into offscreen RGBA framebuffers and returns the id of the
 * texture holding the result. drawOes first draws the input through an OesFilter into framebuffer
 * 0, then, if a filter is set, applies it in a second pass. drawTexture applies the filter
 * directly in a single pass. Both share the current size, the two framebuffer/texture pairs and
 * the quad buffers, and rebuild them when the size changes or a filter still needs initialising.
 * For BitmapFilter filters the filtered pixels are read back and passed to a FaceDetector, and the
 * faces go to the filter.
 */
package app.call;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.webrtc.EglBase;

import app.beauty.BeautyFilter;
import com.google.android.gms.vision.face.Face;
import effect.FaceDetector;
import app.beauty.BitmapFilter;
import org.webrtc.GlUtil;
import effect.OesFilter;
import app.beauty.MosaicFilter;

/**
 * Runs a camera or stream texture through an optional GPUImageFilter using two offscreen framebuffers
 * and returns the id of the texture holding the result. When a handler is given, every public draw
 * call must come from that handler's looper thread; with a null handler any thread is accepted.
 */
public class FilterRenderer {
    /**
     * Full-screen quad in clip space as x,y pairs in the order bottom-left, bottom-right,
     * top-left, top-right; filled by the static block at the end of the class and copied into
     * vertexBuffer.
     */
    static final float[] VERTICES;
    /**
     * Readback of the filtered frame with one int per RGBA pixel, width*height ints, reallocated
     * whenever the framebuffers are rebuilt.
     */
    private IntBuffer pixelBuffer;
    /**
     * Faces from the last detection; null while the filter is not a BitmapFilter.
     */
    private SparseArray<Face> faceResults;
    /**
     * Private EGL context, created by drawOes only off a HandlerThread and only when a shared
     * context exists; released in release.
     */
    private EglBase eglBase;
    private Handler handler;
    /**
     * Set by release; once true, both draw methods return 0 without touching GL.
     */
    private boolean released = false;
    private GPUImageFilter filter;
    /**
     * First pass of drawOes, drawing the input texture into framebuffer 0; drawTexture never uses
     * it.
     */
    private OesFilter baseFilter = new OesFilter();
    private FaceDetector faceDetector;
    /**
     * frameBufferTextures[i] is the color attachment of frameBuffers[i]; both arrays are null
     * until the first reset and after deleteFrameBuffers.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    /**
     * Context that the private EglBase shares; it stays null when no EglHolder is given, and then
     * no private EglBase is made.
     */
    private EglBase.Context sharedContext;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer flippedTextureBuffer;
    /**
     * Size of the framebuffers. A draw with a different stream size rebuilds them, and because
     * both start at 0 the first nonzero frame always does.
     */
    public int width;
    public int height;

    /**
     * handler may be null, in which case checkThread accepts any thread. No GL work happens here;
     * every GL object is created lazily by the first draw.
     */
    public FilterRenderer(Context applicationContext, EglHolder glContextProvider, Handler handler) {
        if (glContextProvider != null) {
            this.sharedContext = glContextProvider.getEglContext();
        }

        this.handler = handler;
        this.faceDetector = new FaceDetector(applicationContext);
    }

    /**
     * Throws only when a handler was given and the caller is not on its looper's thread.
     */
    private void checkThread() {
        if (this.handler != null && Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread." + Thread.currentThread() + " expected:" + this.handler.getLooper().getThread());
        }
    }

    /**
     * For each of the two slots it allocates an empty width×height RGBA texture with linear
     * filtering and edge clamping, then attaches it as color attachment 0 of a new framebuffer. It
     * unbinds both afterwards so later GL calls do not draw into them. A GL context must be
     * current.
     */
    private void createFrameBuffers(int width, int height) {
        Logger.trace();
        this.frameBuffers = new int[2];
        this.frameBufferTextures = new int[2];

        for(int i = 0; i < 2; ++i) {
            GLES20.glGenFramebuffers(1, this.frameBuffers, i);
            GLES20.glGenTextures(1, this.frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.frameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.frameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            Logger.debug("mFrameBuffers[" + i + "]:" + this.frameBuffers[i] + " mFrameBufferTextures[" + i + "]:" + this.frameBufferTextures[i]);
        }

    }

    /**
     * Each array is nulled after deletion, so a repeat call, or a call before the first creation,
     * deletes nothing. GL errors are logged rather than thrown, so the rebuild in the draw methods
     * carries on.
     */
    private void deleteFrameBuffers() {
        Logger.trace();

        try {
            if (this.frameBufferTextures != null) {
                GLES20.glDeleteTextures(this.frameBufferTextures.length, this.frameBufferTextures, 0);
                this.frameBufferTextures = null;
            }

            if (this.frameBuffers != null) {
                GLES20.glDeleteFramebuffers(this.frameBuffers.length, this.frameBuffers, 0);
                this.frameBuffers = null;
            }

            GlUtil.checkNoGLES2Error("deleteFrameBuffers error.");
        } catch (RuntimeException e) {
            Logger.errorWithThrowable("deleteFrameBuffers error", e);
        }

    }

    /**
     * Builds direct, native-order float buffers at 4 bytes per float for the quad, the plain
     * texture coordinates and a vertically flipped copy. Each position is reset to 0 so GL reads
     * from the first element.
     */
    private void createVertexBuffers() {
        Logger.trace();
        float[] vertices = FilterRenderer.VERTICES;
        // The 8 quad floats take 32 bytes.
        this.vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)this.vertexBuffer.put(vertices)).position(0);
        float[] textureVertices = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
        this.textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)this.textureBuffer.put(textureVertices)).position(0);
        float[] flippedTextureVertices = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        this.flippedTextureBuffer = ByteBuffer.allocateDirect(flippedTextureVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)this.flippedTextureBuffer.put(flippedTextureVertices)).position(0);
    }

    /**
     * Only drops the references; the direct buffers are freed when collected.
     */
    private void releaseBuffers() {
        this.vertexBuffer = null;
        this.textureBuffer = null;
        this.flippedTextureBuffer = null;
    }

    /**
     * Returns 0 after release, frameBufferTextures[0] with no filter, and the texture
     * BeautyFilter.process returns for a BeautyFilter. For any other filter it returns
     * frameBufferTextures[1]. A null textureCoordinatesBuffer falls back to the plain coordinates.
     */
    public synchronized int drawOes(int texture, int mediaStreamWidth, int mediaStreamHeight, FloatBuffer textureCoordinatesBuffer) {
        this.checkThread();
        if (this.released) {
            return 0;
        } else {
            boolean needReset = false;
            // Example: a 640×480 frame followed by a 1280×720 one sets needReset, so the
            // framebuffers and filter output sizes follow the new size.
            if (this.width != mediaStreamWidth || this.height != mediaStreamHeight) {
                this.width = mediaStreamWidth;
                this.height = mediaStreamHeight;
                needReset = true;
            }

            // On a thread that is not a HandlerThread, with a shared context, a private EglBase
            // with a dummy pbuffer surface is made current once. This gives the thread a GL
            // context sharing objects such as the input texture.
            if (!(Thread.currentThread() instanceof HandlerThread) && this.eglBase == null && this.sharedContext != null) {
                this.eglBase = EglBase.create(this.sharedContext);
                this.eglBase.createDummyPbufferSurface();
                this.eglBase.makeCurrent();
                GlUtil.checkNoGLES2Error("create eglBase error.");
            }

            // An uninitialised filter, whether on the first frame or just passed to setFilter,
            // forces a reset so it gets onOutputSizeChanged for the current size.
            if (!this.baseFilter.isInitialized()) {
                this.baseFilter.ifNeedInit();
                needReset = true;
            }

            if (this.filter != null && !this.filter.isInitialized()) {
                Logger.trace();
                this.filter.ifNeedInit();
                needReset = true;
            }

            // The framebuffers must exist at the new size before the filters are told it; the
            // vertex buffers are rebuilt at the same time.
            if (needReset) {
                this.deleteFrameBuffers();
                this.createFrameBuffers(this.width, this.height);
                GlUtil.checkNoGLES2Error("Create FrameBuffer error.");
                this.createVertexBuffers();
                this.baseFilter.onOutputSizeChanged(this.width, this.height);
                if (this.filter != null) {
                    this.filter.onOutputSizeChanged(this.width, this.height);
                }

                GlUtil.checkNoGLES2Error("onOutputSizeChanged error.");
            }

            // The viewport must match the framebuffer size, or the quad would cover only part of
            // it.
            GLES20.glViewport(0, 0, this.width, this.height);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClearDepthf(1.0F);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[0]);
            // The caller's texture coordinates are applied in this first pass only.
            this.baseFilter.onDraw(texture, this.vertexBuffer, textureCoordinatesBuffer == null ? this.textureBuffer : textureCoordinatesBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (this.filter == null) {
                GLES20.glFlush();
                GlUtil.checkNoGLES2Error("filterOes other filter error.");
                return this.frameBufferTextures[0];
            } else if (this.filter instanceof BeautyFilter) {
                // Framebuffer 0 already holds the frame drawn with the caller's coordinates, so
                // the beauty pass samples it with the plain ones.
                textureCoordinatesBuffer = this.textureBuffer;
                texture = ((BeautyFilter)this.filter).process(this.frameBufferTextures[0], this.vertexBuffer, textureCoordinatesBuffer);
                GLES20.glFlush();
                GlUtil.checkNoGLES2Error("filterOes beauty filter error.");
                return texture;
            } else {
                // Second pass: the texture of framebuffer 0 is filtered into framebuffer 1.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[1]);
                this.filter.onDraw(this.frameBufferTextures[0], this.vertexBuffer, this.textureBuffer);
                BitmapFilter faceFilter;
                if (this.filter instanceof BitmapFilter) {
                    if (!this.faceDetector.isStarted()) {
                        this.faceDetector.start();
                    }

                    // Capacity must track the size, e.g. 640×480 needs 307,200 ints. It is
                    // reallocated on every reset, even when only a filter was reinitialised.
                    if (needReset || this.pixelBuffer == null) {
                        this.pixelBuffer = IntBuffer.allocate(this.width * this.height);
                    }

                    ((Buffer)this.pixelBuffer).position(0);
                    // Reads the still-bound framebuffer 1, the filtered output, with four RGBA
                    // bytes per int, starting at position 0.
                    GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
                    this.faceDetector.detect(this.pixelBuffer, this.width, this.height);
                    this.faceResults = this.faceDetector.getFaces();
                    faceFilter = (BitmapFilter)this.filter;
                    faceFilter.setFaces(this.faceResults);
                } else {
                    // Any other filter stops a running detector and clears the faces.
                    if (this.faceDetector.isStarted()) {
                        this.faceDetector.stop();
                    }

                    this.faceResults = null;
                }

                // Unbinding sends later rendering back to the default framebuffer.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glFlush();
                GlUtil.checkNoGLES2Error("filterOes other filter error.");
                return this.frameBufferTextures[1];
            }
        }
    }

    /**
     * Single pass: the filter draws the input texture into framebuffer 0 with the caller's
     * coordinates. A filter must be set, since isInitialized is called on it without a null check;
     * FilterVideoSink calls this only when one is set. Returns 0 after release, BeautyFilter's
     * output texture, or frameBufferTextures[0].
     */
    public synchronized int drawTexture(int texture, int mediaStreamWidth, int mediaStreamHeight, FloatBuffer textureCoordinatesBuffer) {
        this.checkThread();
        if (this.released) {
            return 0;
        } else {
            boolean needReset = false;
            if (this.width != mediaStreamWidth || this.height != mediaStreamHeight) {
                this.width = mediaStreamWidth;
                this.height = mediaStreamHeight;
                needReset = true;
            }

            if (!this.filter.isInitialized()) {
                this.filter.ifNeedInit();
                needReset = true;
            }

            if (needReset) {
                this.deleteFrameBuffers();
                this.createFrameBuffers(this.width, this.height);
                GlUtil.checkNoGLES2Error("Create FrameBuffer error.");
                this.createVertexBuffers();
                this.filter.onOutputSizeChanged(this.width, this.height);
                GlUtil.checkNoGLES2Error("onOutputSizeChanged error.");
            }

            GLES20.glViewport(0, 0, this.width, this.height);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClearDepthf(1.0F);
            if (this.filter instanceof BeautyFilter) {
                // BeautyFilter takes the raw input texture and the caller's coordinates and
                // renders on its own.
                texture = ((BeautyFilter)this.filter).process(texture, this.vertexBuffer, textureCoordinatesBuffer);
                GLES20.glFlush();
                GlUtil.checkNoGLES2Error("filterOes beauty filter error.");
                return texture;
            } else {
                if (this.filter instanceof MosaicFilter) {
                    // Applied on every frame, so any region set elsewhere is replaced by 0,0,1,0.5
                    // before drawing.
                    MosaicFilter.Region rect = new MosaicFilter.Region(0.0F, 0.0F, 1.0F, 0.5F);
                    ((MosaicFilter)this.filter).setRegion(rect);
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[0]);
                this.filter.onDraw(texture, this.vertexBuffer, textureCoordinatesBuffer);
                BitmapFilter faceFilter;
                if (this.filter instanceof BitmapFilter) {
                    if (!this.faceDetector.isStarted()) {
                        this.faceDetector.start();
                    }

                    if (needReset || this.pixelBuffer == null) {
                        this.pixelBuffer = IntBuffer.allocate(this.width * this.height);
                    }

                    ((Buffer)this.pixelBuffer).position(0);
                    // In this one-pass path the readback comes from framebuffer 0, which holds the
                    // filtered frame.
                    GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
                    this.faceDetector.detect(this.pixelBuffer, this.width, this.height);
                    this.faceResults = this.faceDetector.getFaces();
                    faceFilter = (BitmapFilter)this.filter;
                    faceFilter.setFaces(this.faceResults);
                } else {
                    if (this.faceDetector.isStarted()) {
                        this.faceDetector.stop();
                    }

                    this.faceResults = null;
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glFlush();
                GlUtil.checkNoGLES2Error("filterOes other filter error.");
                return this.frameBufferTextures[0];
            }
        }
    }

    public synchronized GPUImageFilter getFilter() {
        return this.filter;
    }

    /**
     * released is set first, and the method is synchronized with both draw methods, so no draw
     * overlaps teardown and later draws return 0. The filter and faceDetector end up null.
     */
    public synchronized void release() {
        this.released = true;
        this.baseFilter.destroy();
        this.deleteFrameBuffers();
        this.releaseBuffers();
        if (this.faceDetector != null) {
            this.faceDetector.release();
            this.faceDetector = null;
        }

        if (this.filter != null) {
            this.filter.destroy();
            this.filter = null;
        }

        if (this.eglBase != null) {
            this.eglBase.release();
            this.eglBase = null;
        }

    }

    /**
     * The previous filter is destroyed at once. The new one is initialised lazily by the next
     * draw, which also rebuilds the framebuffers.
     */
    public synchronized void setFilter(GPUImageFilter filter) {
        Logger.trace();
        if (this.filter != null) {
            this.filter.destroy();
            this.filter = null;
        }

        this.filter = filter;
    }

    static {
        VERTICES = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    }
}
