/*
 * Draws an input texture as a full quad, then draws each queued sprite texture over it on the same
 * quad, alpha-blended and moved by its own transform matrix. Callers queue sprites with
 * addSprite() and empty the queue with clearSprites(), and onDraw() reads that list on every
 * frame. onInit() must run first so the transform uniform location is known. onDraw() then sets
 * the uniform to identity for the base image and rebuilds it for each sprite from shared scratch
 * matrices.
 */
package app.beauty;

import android.opengl.GLES20;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the input texture and then blends a list of transformed sprite textures over it.
 */
public class OverlayFilter extends GPUImageFilter {

    /**
     * Sprites are drawn in list order, so a later sprite is blended over an earlier one.
     */
    private List<OverlaySprite> sprites = new ArrayList<>();



    private int transformMatrixLocation;

    /**
     * Scratch matrices are reused for every sprite and every frame. They are reset to identity
     * before use, so nothing carries over between sprites.
     */
    private float[] scaleMatrix = new float[16];

    private float[] rotationYMatrix = new float[16];
    private float[] rotationZMatrix = new float[16];

    private float[] translationMatrix = new float[16];

    private float[] mvpMatrix = new float[16];


    /**
     * The default vertex shader multiplies each position by transformMatrix. The fragment shader
     * samples the bound texture unchanged.
     */
    public OverlayFilter() {
        this("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "uniform mat4 transformMatrix; \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = transformMatrix * position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    /**
     * Custom shaders should declare the transformMatrix uniform, because onInit() and onDraw()
     * rely on it.
     */
    public OverlayFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();

        // Looked up after super.onInit(). onDraw() sets this uniform before every draw: identity for
        // the base image, then one matrix per sprite.
        transformMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "transformMatrix");
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {

        GLES20.glUseProgram(getProgram());
        // Queued draw tasks run before the initialization check, so they run even on a frame that
        // returns early and draws nothing.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }

        // Set blend
        GLES20.glEnable(GLES20.GL_BLEND);
        // Output is src * alpha + dst * (1 - alpha). For example, a white sprite pixel with alpha
        // 0.25 over black gives 0.25.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Reset matrix so the base texture is drawn untransformed
        Matrix.setIdentityM(mvpMatrix, 0);

        GLES20.glUniformMatrix4fv(transformMatrixLocation, 1, false, mvpMatrix, 0);

        // The buffers are rewound so the attribute pointers start at the first vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(getAttribPosition(), 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(getAttribPosition());

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // With an id of -1, unit 0 keeps whatever texture is already bound.
        if (textureId != -1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        GLES20.glUniform1i(getUniformTexture(), 0);

        // Four vertices as a triangle strip make one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if(sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                OverlaySprite sprite = sprites.get(i);

                float spriteTranslateX = sprite.x;
                float spriteTranslateY = sprite.y;
                float spriteRotationY = sprite.rotationY;
                float spriteRotationZ = sprite.rotationZ;
                float spriteScaleX = sprite.scaleX;
                float spriteScaleY = sprite.scaleY;

                // The quad is scaled about its origin, and rotations are in degrees. For example,
                // with scale 0.5 and x = 0.5, the vertex (1, 1) becomes (0.5, 0.5) and then (1.0,
                // 0.5).
                Matrix.setIdentityM(scaleMatrix, 0);
                Matrix.setIdentityM(rotationYMatrix, 0);
                Matrix.setIdentityM(rotationZMatrix, 0);
                Matrix.setIdentityM(translationMatrix, 0);
                Matrix.setIdentityM(mvpMatrix, 0);

                Matrix.scaleM(scaleMatrix, 0, spriteScaleX, spriteScaleY, 1.0f);
                Matrix.rotateM(rotationYMatrix, 0, spriteRotationY, 0, 1, 0);
                Matrix.rotateM(rotationZMatrix, 0, spriteRotationZ, 0, 0, 1);
                Matrix.translateM(translationMatrix, 0, spriteTranslateX, spriteTranslateY, 0.0f);

                // These products build translation * rotationZ * rotationY * scale. Each vertex is
                // scaled first, rotated about Y and then Z, and translated last. scaleMatrix holds
                // the middle product, so no result overlaps its inputs.
                Matrix.multiplyMM(mvpMatrix, 0, rotationYMatrix, 0, scaleMatrix, 0);
                Matrix.multiplyMM(scaleMatrix, 0, rotationZMatrix, 0, mvpMatrix, 0);
                Matrix.multiplyMM(mvpMatrix, 0, translationMatrix, 0, scaleMatrix, 0);

                GLES20.glUniformMatrix4fv(transformMatrixLocation, 1, false, mvpMatrix, 0);

                // Sprites sample from unit 1, and the sampler uniform is pointed there. The unit
                // and the glUniform1i value must match.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sprite.textureId);
                GLES20.glUniform1i(getUniformTexture(), 1);

                // Bind the buffers since their position was changed during drawing
                vertexBuffer.position(0);
                GLES20.glVertexAttribPointer(getAttribPosition(), 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

                textureBuffer.position(0);
                GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

                // Each sprite reuses the caller's vertex and texture coordinates, so it is the
                // base quad moved by its matrix.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }

        // Blending is switched off at the end, so later GL draws are not blended by this filter's
        // state.
        GLES20.glDisableVertexAttribArray(getAttribPosition());
        GLES20.glDisableVertexAttribArray(getAttribTextureCoordinate());
        // Disable blending
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Only records the values and makes no GL call. textureId must name a texture that is valid in
     * this filter's GL context when onDraw() runs.
     */
    public void addSprite(int textureId, float x, float y, float scaleX, float scaleY, float rotationY, float rotationZ) {
        OverlaySprite sprite = new OverlaySprite();

        sprite.textureId = textureId;
        sprite.x = x;
        sprite.y = y;
        sprite.scaleX = scaleX;
        sprite.scaleY = scaleY;
        sprite.rotationY = rotationY;
        sprite.rotationZ = rotationZ;

        sprites.add(sprite);
    }

    /**
     * Removes the records only. The textures are not deleted and stay owned by the caller.
     */
    public void clearSprites() {
        sprites.clear();
    }

    /**
     * A plain value holder. addSprite() fills in every field, including textureId.
     */
    private static final class OverlaySprite {
        private int textureId = -1;
        private float x;
        private float y;
        private float scaleX;
        private float scaleY;
        private float rotationY;
        private float rotationZ;
    }


}
