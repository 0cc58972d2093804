package app.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter that takes in 1 extra texture
 */
public class TwoTextureFilter extends GPUImageFilter {
    public int textureCoordinate2Handle;
    public int inputImageTexture2Handle;
    /**
     * -1 means no texture: onDrawArraysPre() still sets the coordinate pointer but skips binding.
     */
    public int texture2Id = -1;
    public boolean flipTextureCoordinate2 = false;
    /**
     * GL reads vertex attributes from native memory, so both buffers are direct and
     * native-ordered, with position reset to 0 after put.
     */
    private final FloatBuffer defaultTextureBuffer;
    private final FloatBuffer flippedTextureBuffer;

    public TwoTextureFilter(String vertexShaderCode, String fragmentShaderCode) {
        super(vertexShaderCode, fragmentShaderCode);

        defaultTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        defaultTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        flippedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(flipTexture).position(0);
    }

    public TwoTextureFilter(String fragmentShaderCode) {
        this("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}", fragmentShaderCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The id is reset to -1 afterwards so onDrawArraysPre() no longer binds the deleted texture.
        GLES20.glDeleteTextures(1, new int[]{
                texture2Id
        }, 0);
        texture2Id = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        // Set the texture buffer for the extra texture
        GLES20.glVertexAttribPointer(textureCoordinate2Handle, 2, GLES20.GL_FLOAT, false, 0,
                flipTextureCoordinate2 ? flippedTextureBuffer : defaultTextureBuffer);

        // If there is a texture to bind
        if (texture2Id != -1) {
            // Unit 2 must match the value passed to glUniform1i below.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
            GLES20.glUniform1i(inputImageTexture2Handle, 2);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        textureCoordinate2Handle = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        inputImageTexture2Handle = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        // Enabled once here. On each draw, onDrawArraysPre() only chooses which buffer the attribute reads, and
        // the attribute name must match the vertex shader.
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);
    }

}
