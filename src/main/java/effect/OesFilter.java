/*
 * A pass-through filter whose only change to GPUImageFilter is sampling through an external-OES
 * sampler: onDraw stores the texture id, and onDrawArraysPre binds it to the external target.
 */
package effect;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Draws an external OES texture, such as a camera frame, unchanged. FilterRenderer's base pass uses
 * it to turn such a texture into a 2D one that the other filters can sample.
 */
public class OesFilter extends GPUImageFilter {
    private static final String OES_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private int textureId;

    public OesFilter() {
        super(NO_FILTER_VERTEX_SHADER, OES_FRAGMENT_SHADER);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Stored before super.onDraw, which calls onDrawArraysPre during the draw and needs the id
        // then.
        this.textureId = textureId;
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * The base class binds the texture as a 2D one; an external texture has its own target.
     */
    @Override
    protected void onDrawArraysPre() {
        // Unit 0 is made active before binding, so the external texture sits on the unit the
        // sampler reads.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    }
}
