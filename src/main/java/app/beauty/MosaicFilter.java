/*
 * Pixelates inside a region by snapping each texture coordinate to its block's centre before
 * sampling; pixels outside the region sample where they are. The intensity and region are plain
 * fields read in onDrawArraysPre on each draw, so the setters take effect on the next frame.
 */
package app.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Pixelates a rectangle of the frame (the whole frame until a region is set). Each block takes
 * the colour at its centre; the intensity sets the block's edge, intensity * 50 pixels.
 */
public class MosaicFilter extends GPUImageFilter {
    /**
     * Region bounds are inclusive on both ends. Example: 640 pixels wide and intensity 0.5 make
     * 25-pixel blocks of width 0.0390625, so u = 0.1 falls in block 2 and samples 2.5 × 0.0390625
     * ≈ 0.0977.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 blockSize;\n" +
            "uniform highp vec4 region;\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec2 uv = textureCoordinate;\n" +
            "    if (all(greaterThanEqual(uv, region.xy)) && all(lessThanEqual(uv, region.xy + region.zw))) {\n" +
            "        uv = (floor(uv / blockSize) + 0.5) * blockSize;\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
            "}";

    private float intensity;
    private Region region = new Region(0.0f, 0.0f, 1.0f, 1.0f);
    private int blockSizeLocation;
    private int regionLocation;

    public MosaicFilter(float intensity) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.intensity = intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public void onInit() {
        super.onInit();
        blockSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blockSize");
        regionLocation = GLES20.glGetUniformLocation(getProgram(), "region");
    }

    /**
     * The block is at least one pixel, so an intensity of 0 leaves the frame as it is.
     */
    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        float blockPixels = Math.max(1.0f, intensity * 50.0f);
        // Dividing by the output size turns the pixel block into texture units, so blocks stay
        // square in pixels on any frame shape.
        GLES20.glUniform2f(blockSizeLocation, blockPixels / getOutputWidth(), blockPixels / getOutputHeight());
        // x and y feed region.xy and width and height feed region.zw, the shader's origin and
        // extent.
        GLES20.glUniform4f(regionLocation, region.x, region.y, region.width, region.height);
    }

    /**
     * A rectangle in texture coordinates, 0 to 1 over the frame's width and height.
     */
    public static class Region {
        /**
         * The fields are final, so a region is replaced, never edited in place.
         */
        final float x;
        final float y;
        final float width;
        final float height;

        public Region(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
