package app.beauty;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * @Description: A filter that takes in 2 extra textures
 */
public class ThreeTextureFilter extends n7.e_2 {
    public int textureCoordinate2Handle;
    public int textureCoordinate3Handle;
    public int inputImageTexture2Handle;
    public int inputImageTexture3Handle;
    /**
     * -1 means no texture: h() still sets the coordinate pointer but binds nothing.
     */
    public int texture2Id = -1;
    public boolean flipTextureCoordinate2 = false;
    public int texture3Id = -1;
    public boolean flipTextureCoordinate3 = false;
    /**
     * GL reads vertex attributes from native memory, so these buffers are direct and
     * native-ordered. Both extra coordinate attributes share them.
     */
    private final FloatBuffer defaultTextureBuffer;
    private final FloatBuffer flippedTextureBuffer;

    public ThreeTextureFilter(String vertexShaderCode, String fragmentShaderCode) {
        super(vertexShaderCode, fragmentShaderCode);

        defaultTextureBuffer = ByteBuffer.allocateDirect(o7.a_2.a_5.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Position is reset to 0 after put so GL reads the coordinates from the start.
        defaultTextureBuffer.put(o7.a_2.a_5).position(0);

        float[] flipTexture = o7.a_2.b(n7.r_2.NORMAL, false, true);
        flippedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(flipTexture).position(0);
    }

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

    @Override
    public void f() {
        super.f();
        // Both ids are reset to -1 afterwards so h() stops binding deleted textures.
        GLES20.glDeleteTextures(2, new int[]{
                texture2Id, texture3Id
        }, 0);
        texture2Id = -1;
        texture3Id = -1;
    }

    @Override
    protected void h() {
        // Set the texture buffer for the extra texture
        GLES20.glVertexAttribPointer(textureCoordinate2Handle, 2, GLES20.GL_FLOAT, false, 0,
                flipTextureCoordinate2 ? flippedTextureBuffer : defaultTextureBuffer);

        // If there is a texture to bind
        if (texture2Id != -1) {
            // The unit made active here must match the value given to glUniform1i: 3 for the
            // second texture, 4 for the third.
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
    public void i() {
        super.i();
        // These names must match the shaders. A custom vertex shader has to declare
        // inputTextureCoordinate2 and inputTextureCoordinate3.
        textureCoordinate2Handle = GLES20.glGetAttribLocation(c(), "inputTextureCoordinate2");
        inputImageTexture2Handle = GLES20.glGetUniformLocation(c(), "inputImageTexture2");
        // The arrays are enabled once here. On each draw, h() only chooses between the default and
        // flipped buffers.
        GLES20.glEnableVertexAttribArray(textureCoordinate2Handle);

        textureCoordinate3Handle = GLES20.glGetAttribLocation(c(), "inputTextureCoordinate3");
        inputImageTexture3Handle = GLES20.glGetUniformLocation(c(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(textureCoordinate3Handle);
    }
}
