/*
 * process chains three draws per frame: blurPass writes the blur into the first framebuffer,
 * detailPass compares the input with that blur into the second, and this filter's program reads
 * the input, the blur and the detail map into the third, whose texture is returned. onInit must
 * run on the GL thread first, initialising the passes and looking up the two uniforms, and
 * onOutputSizeChanged must run before process, since it makes the framebuffers and sizes the
 * passes. The setters only store floats; onDrawArraysPre uploads both on every draw, so a change
 * shows from the next frame.
 */
package app.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.nio.FloatBuffer;

/**
 * Skin smoothing in three passes, each into a framebuffer of this filter: a blur of the frame, a
 * map of where the frame has detail (edges, eyes, hair), and this filter's own program, which moves
 * the frame towards its blur where neither the pixel nor its neighbours have detail, by the
 * intensity, and then applies the tone by the secondary intensity. Subclasses give the tone; here
 * it leaves the colour as it is.
 */
public class BeautyFilter extends ThreeTextureFilter {
    /**
     * A 5 by 5 box blur: 25 taps 0.004 apart in texture units, averaged with equal weight, so its
     * reach scales with the frame; at 640 pixels wide, ±0.008 spans about ±5 pixels.
     */
    private static final String BLUR_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 sum = vec4(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * 0.004);\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / 25.0;\n" +
            "}";

    // How far the frame is from its blur: large at edges and fine features.
    private static final String DETAIL_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec3 difference = texture2D(inputImageTexture, textureCoordinate).rgb\n" +
            "            - texture2D(inputImageTexture2, textureCoordinate2).rgb;\n" +
            "    gl_FragColor = vec4(vec3(min(length(difference) * 4.0, 1.0)), 1.0);\n" +
            "}";

    /**
     * Ends by opening tone's body; the constructor appends the subclass's statements and the tail
     * closes the brace, so a tone must be bare statements that return a vec3.
     */
    private static final String COMBINE_SHADER_HEAD = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "varying highp vec2 textureCoordinate3;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "uniform lowp float intensity;\n" +
            "uniform lowp float secondaryIntensity;\n" +
            "lowp float detailAt(highp vec2 offset)\n" +
            "{\n" +
            "    return texture2D(inputImageTexture3, textureCoordinate3 + offset).r;\n" +
            "}\n" +
            "lowp vec3 tone(lowp vec3 color)\n" +
            "{\n";

    /**
     * The detail value is the largest of the pixel and its four neighbours 0.004 away, so
     * smoothing also stops just beside an edge. Example: intensity 0.5 and detail 0.2 blend 40
     * percent of the blur in; since the detail pass saturates at a colour difference of length
     * 0.25, anything sharper gets no smoothing. Alpha is taken from the input unchanged.
     */
    private static final String COMBINE_SHADER_TAIL = "" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 blurred = texture2D(inputImageTexture2, textureCoordinate2).rgb;\n" +
            "    lowp float detail = max(detailAt(vec2(0.0)), max(\n" +
            "            max(detailAt(vec2(0.004, 0.0)), detailAt(vec2(-0.004, 0.0))),\n" +
            "            max(detailAt(vec2(0.0, 0.004)), detailAt(vec2(0.0, -0.004)))));\n" +
            "    lowp vec3 smoothed = mix(color.rgb, blurred, intensity * (1.0 - detail));\n" +
            "    gl_FragColor = vec4(mix(smoothed, tone(smoothed), secondaryIntensity), color.a);\n" +
            "}";

    /**
     * Drawn only from process; this class initialises, sizes and destroys them along with itself.
     */
    private final GPUImageFilter blurPass = new GPUImageFilter(NO_FILTER_VERTEX_SHADER, BLUR_SHADER);
    private final TwoTextureFilter detailPass = new TwoTextureFilter(DETAIL_SHADER);
    /**
     * Null until the first onOutputSizeChanged and after deleteFrameBuffers; index 0 holds the
     * blur, 1 the detail map and 2 the result.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    /**
     * Starts at 0, so until set the combine's blend weight is 0 and the frame passes unsmoothed.
     */
    private float intensity;
    /**
     * The tone is fully applied until set, so a tone whose caller never sets it still shows.
     */
    private float secondaryIntensity = 1.0f;
    private int intensityLocation;
    private int secondaryIntensityLocation;

    public BeautyFilter() {
        // A tone returning its input makes the final mix a no-op whatever the secondary intensity.
        this("return color;\n");
    }

    /**
     * @param tone the body of the GLSL function {@code lowp vec3 tone(lowp vec3 color)}
     */
    protected BeautyFilter(String tone) {
        super(COMBINE_SHADER_HEAD + tone + COMBINE_SHADER_TAIL);
        // The framebuffer textures are read the way they were drawn: flipped coordinates take
        // clip space's bottom-left corner to texture (0, 0), the framebuffer's first row.
        detailPass.flipTextureCoordinate2 = true;
        flipTextureCoordinate2 = true;
        flipTextureCoordinate3 = true;
    }

    /**
     * How far the skin moves towards its blur, 0 to 1.
     */
    public void setIntensity(float intensity) {
        // Not clamped; the shader uses it directly as a mix weight, so values beyond 0 to 1
        // extrapolate.
        this.intensity = intensity;
    }

    /**
     * How much of the tone is applied, 0 to 1.
     */
    public void setSecondaryIntensity(float secondaryIntensity) {
        this.secondaryIntensity = secondaryIntensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // ifNeedInit initialises each pass once, on the same GL thread as this filter.
        blurPass.ifNeedInit();
        detailPass.ifNeedInit();
        // Looked up after super.onInit, which links the program getProgram returns.
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        secondaryIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "secondaryIntensity");
    }

    /**
     * Makes the three framebuffers at the new size, dropping the old ones.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        blurPass.onOutputSizeChanged(width, height);
        detailPass.onOutputSizeChanged(width, height);
        // Old framebuffers are deleted first, so repeated size changes do not leave earlier GL
        // objects behind.
        deleteFrameBuffers();
        frameBuffers = new int[3];
        frameBufferTextures = new int[3];
        GLES20.glGenFramebuffers(3, frameBuffers, 0);
        GLES20.glGenTextures(3, frameBufferTextures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Null data allocates storage at the new size without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            // Linear filtering makes the 0.004-step taps in the blur and detail lookups
            // interpolate between pixels.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Edge clamping makes taps past the border reuse border pixels instead of wrapping to
            // the opposite side.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws the passes into this filter's framebuffers (made by onOutputSizeChanged) and returns
     * the texture holding the result; the given texture is only read. The default framebuffer is
     * bound on return.
     */
    public int process(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The order is required: the detail pass samples the blur texture and the combine samples
        // both, so each must be drawn before it is read.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        blurPass.onDraw(texture, cubeBuffer, textureBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[1]);
        // Set on every frame because onOutputSizeChanged replaces the texture names.
        detailPass.texture2Id = frameBufferTextures[0];
        detailPass.onDraw(texture, cubeBuffer, textureBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[2]);
        texture2Id = frameBufferTextures[0];
        texture3Id = frameBufferTextures[1];
        onDraw(texture, cubeBuffer, textureBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // This texture stays valid until the next size change or destroy, which delete it.
        return frameBufferTextures[2];
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(intensityLocation, intensity);
        GLES20.glUniform1f(secondaryIntensityLocation, secondaryIntensity);
    }

    /**
     * The passes' destroy also deletes the framebuffer textures they were reading; deleting a
     * texture name twice does nothing in GL.
     */
    @Override
    public void onDestroy() {
        blurPass.destroy();
        detailPass.destroy();
        super.onDestroy();
        deleteFrameBuffers();
    }

    private void deleteFrameBuffers() {
        // The null check lets this run before any size was set and a second time after destroy.
        if (frameBuffers != null) {
            GLES20.glDeleteTextures(3, frameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(3, frameBuffers, 0);
            frameBuffers = null;
            frameBufferTextures = null;
        }
    }
}
