/*
 * Extends a GPUImage filter so its fragment shader can read two extra textures, each with its own
 * coordinate attribute. The constructor builds one upright and one vertically flipped coordinate
 * buffer. onInit() looks up the handles and enables the extra arrays. Before each draw,
 * onDrawArraysPre() points each attribute at one of the two buffers and binds each set texture to
 * unit 3 or 4. Callers set the public id and flip fields, and onDestroy() deletes both textures.
 */
package app.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * @Description: A filter that takes in 2 extra textures
 */
public class ThreeTextureFilter extends GPUImageFilter {
    /**
     * Zero until onInit() fills these in from the compiled program.
     */
    public int textureCoordinate2Handle;
    public int textureCoordinate3Handle;
    public int inputImageTexture2Handle;
    public int inputImageTexture3Handle;
    /**
     * -1 means no texture: onDrawArraysPre() still sets the coordinate pointer but binds nothing.
     */
    public int texture2Id = -1;
    /**
     * When true, the second coordinates come from flippedTextureBuffer.
     */
    public boolean flipTextureCoordinate2 = false;
    public int texture3Id = -1;
    public boolean flipTextureCoordinate3 = false;
    /**
     * glVertexAttribPointer reads these through native-order direct buffers.
     */
    private final FloatBuffer defaultTextureBuffer;
    private final FloatBuffer flippedTextureBuffer;

    public ThreeTextureFilter(String vertexShaderCode, String fragmentShaderCode) {
        super(vertexShaderCode, fragmentShaderCode);

        defaultTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // The buffer is rewound after put() so GL reads from its first element.
        defaultTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        // The last argument flips vertically, so each y coordinate becomes 1 - y.
        float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        flippedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(flipTexture).position(0);
    }

    /**
     * Positions pass through unchanged. The fragment shader receives textureCoordinate2/3 and
     * should sample inputImageTexture2/3.
     */
    public ThreeTextureFilter(String fragmentShaderCode) {
        this("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                "attribute vec4 inputTextureCoordinate3;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "varying vec2 textureCoordinate3;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
                "}", fragmentShaderCode);
    }

    /**
     * The filter owns both textures, so destroying it deletes them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both ids are reset to -1 afterwards so onDrawArraysPre() stops binding deleted textures.
        GLES20.glDeleteTextures(2, new int[]{
                texture2Id, texture3Id
        }, 0);
        texture2Id = -1;
        texture3Id = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Set the texture buffer for the extra texture
        GLES20.glVertexAttribPointer(textureCoordinate2Handle, 2, GLES20.GL_FLOAT, false, 0,
                flipTextureCoordinate2 ? flippedTextureBuffer : defaultTextureBuffer);

        // If there is a texture to bind
        if (texture2Id != -1) {
            // Units 3 and 4 keep the extra textures apart from unit 0, which holds the base input
            // texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
            GLES20.glUniform1i(inputImageTexture2Handle, 3);
        }

        // Set the texture buffer for the extra texture
        GLES20.glVertexAttribPointer(textureCoordinate3Handle, 2, GLES20.GL_FLOAT, false, 0,
                flipTextureCoordinate3 ? flippedTextureBuffer : defaultTextureBuffer);

        // If there is a texture to bind
        if (texture3Id != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
            GLES20.glUniform1i(inputImageTexture3Handle, 4);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        textureCoordinate2Handle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        inputImageTexture2Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        // The arrays are enabled once here. On each draw, onDrawArraysPre() only chooses between
        // the default and flipped buffers.
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);

        // The third texture's handles follow the same pattern as the second's.
        textureCoordinate3Handle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        inputImageTexture3Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(textureCoordinate3Handle);
    }
}
