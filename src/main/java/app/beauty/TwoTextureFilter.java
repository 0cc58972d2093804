package app.beauty;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter that takes in 1 extra texture
 */
public class TwoTextureFilter extends n7.e_2 {
    public int textureCoordinate2Handle;
    public int inputImageTexture2Handle;
    /**
     * -1 means no texture: h() still sets the coordinate pointer but skips binding.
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

        defaultTextureBuffer = ByteBuffer.allocateDirect(o7.a_2.a_5.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        defaultTextureBuffer.put(o7.a_2.a_5).position(0);

        float[] flipTexture = o7.a_2.b(n7.r_2.NORMAL, false, true);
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
    public void f() {
        super.f();
        // The id is reset to -1 afterwards so h() no longer binds the deleted texture.
        GLES20.glDeleteTextures(1, new int[]{
                texture2Id
        }, 0);
        texture2Id = -1;
    }

    @Override
    protected void h() {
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
    public void i() {
        super.i();
        textureCoordinate2Handle = GLES20.glGetAttribLocation(c(), "inputTextureCoordinate2");
        inputImageTexture2Handle = GLES20.glGetUniformLocation(c(), "inputImageTexture2");
        // Enabled once here. On each draw, h() only chooses which buffer the attribute reads, and
        // the attribute name must match the vertex shader.
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);
    }

}
