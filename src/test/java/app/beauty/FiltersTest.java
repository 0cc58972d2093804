/*
 * Checks the app's GPU image filters under Robolectric by replacing GLES20 with a recording
 * shadow, so GL calls leave traces in static lists and maps instead of drawing anything. The run
 * helper drives a filter through init, output size and then process or onDraw, and clears the
 * recorded draws after setup so only the frame's own draws are counted. Tests then read back which
 * texture and framebuffer each draw used, the uniform values a filter set by name, and the matrix
 * active at each draw. All recorded state is static and shared across tests, so the @Before method
 * empties it before each one.
 */
package app.beauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FiltersTest.RecordingGLES20.class)
public class FiltersTest {
  /**
   * A texture id handed in as the input image, so a draw that binds it can be told apart from one
   * that binds a texture the filter made itself.
   */
  private static final int INPUT = 9999;

  /** Records what reaches GL: uniforms by name, and per draw the bound texture, framebuffer and matrix. */
  @Implements(GLES20.class)
  public static class RecordingGLES20 extends ShadowGLES20 {
    /**
     * The index of a name in this list plus 100 is its fake location, so the list must only grow
     * during a test for the locations to stay stable.
     */
    static final List<String> uniformNames = new ArrayList<>();
    static final Map<String, float[]> uniforms = new HashMap<>();
    static final Map<Integer, Integer> framebufferTextures = new HashMap<>();
    static final List<int[]> draws = new ArrayList<>(); // {texture, framebuffer}
    static final List<float[]> drawMatrices = new ArrayList<>();
    static int texture;
    static int framebuffer;
    static float[] matrix;

    /**
     * Hands out 100 plus the name's first-seen index, so a name always gets the same location and
     * the glUniform calls can turn a location back into its name; the first name asked for gets
     * 100 and the second 101.
     */
    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
      if (!uniformNames.contains(name)) uniformNames.add(name);
      return uniformNames.indexOf(name) + 100;
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
      // Only the last value set for each name is kept, so tests see what the most recent draw
      // used.
      uniforms.put(uniformNames.get(location - 100), new float[] {x});
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
      // Integer uniforms such as sampler units are stored as floats, so every uniform fits in the
      // one map.
      uniforms.put(uniformNames.get(location - 100), new float[] {x});
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
      uniforms.put(uniformNames.get(location - 100), new float[] {x, y});
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
      uniforms.put(uniformNames.get(location - 100), new float[] {x, y, z, w});
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
      // Cloned so a filter that reuses its matrix array for the next draw cannot change a matrix
      // already recorded.
      matrix = value.clone();
    }

    @Implementation
    protected static void glBindTexture(int target, int id) {
      texture = id;
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
      framebuffer = id;
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int id, int level) {
      // The texture is filed under whatever framebuffer is bound at the time, so this relies on
      // glBindFramebuffer being called first.
      framebufferTextures.put(framebuffer, id);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
      // Each draw captures the bindings in force at that moment, together with the last uploaded
      // matrix, which stays null if no matrix was ever set.
      draws.add(new int[] {texture, framebuffer});
      drawMatrices.add(matrix);
    }
  }

  /**
   * Four corners of a full-screen quad as x,y pairs in clip space, in triangle-strip order.
   */
  private final FloatBuffer cube = buffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
  private final FloatBuffer coordinates = buffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

  private static FloatBuffer buffer(float[] values) {
    // Four bytes per float, and native byte order in a direct buffer, as GL reads vertex data.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // Rewinds to 0 after filling so the filter reads from the first value.
    buffer.put(values).position(0);
    return buffer;
  }

  @Before
  public void clear() {
    RecordingGLES20.uniformNames.clear();
    RecordingGLES20.uniforms.clear();
    RecordingGLES20.framebufferTextures.clear();
    RecordingGLES20.draws.clear();
    RecordingGLES20.drawMatrices.clear();
  }

  /** Runs a filter as FilterRenderer does: init, output size, then process (beauty) or draw. */
  private int run(GPUImageFilter filter, int width, int height) {
    filter.ifNeedInit();
    filter.onOutputSizeChanged(width, height);
    // Drops any draws made during init or resizing, so the counts below cover only the frame
    // itself.
    RecordingGLES20.draws.clear();
    if (filter instanceof BeautyFilter) {
      return ((BeautyFilter) filter).process(INPUT, cube, coordinates);
    }
    filter.onDraw(INPUT, cube, coordinates);
    // -1 marks that a plain filter draws to the current target and returns no texture.
    return -1;
  }

  @Test
  public void everyChosenFilterInitialisesTakesItsSizeAndDraws() {
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    GPUImageFilter[] filters = {new MosaicFilter(0.5f), new PartialMosaicFilter(0.5f), new GrayBackgroundFilter(),
        new BitmapFilter(bitmap)};
    for (GPUImageFilter filter : filters) {
      run(filter, 64, 48);
      assertTrue(filter.isInitialized());
      assertEquals(64, filter.getOutputWidth());
      // A plain filter makes one pass, and it samples the input texture.
      assertEquals(1, RecordingGLES20.draws.size());
      assertEquals(INPUT, RecordingGLES20.draws.get(0)[0]);
    }
    BeautyFilter[] beautyFilters = {new BeautyFilter(), new BeautyRetroFilter(), new BeautyVividFilter(),
        new BeautyCoolFilter(), new BeautySoftFilter(), new BeautyMonoFilter()};
    for (BeautyFilter filter : beautyFilters) {
      int output = run(filter, 64, 48);
      assertTrue(filter.isInitialized());
      // Three passes; the last is drawn into this filter's framebuffer whose texture is returned.
      assertEquals(3, RecordingGLES20.draws.size());
      int lastFramebuffer = RecordingGLES20.draws.get(2)[1];
      assertNotEquals(0, lastFramebuffer);
      // The texture the beauty filter returns must be the one attached to the framebuffer its
      // third pass drew into.
      assertEquals(output, (int) RecordingGLES20.framebufferTextures.get(lastFramebuffer));
      assertNotEquals(INPUT, output);
      // Released before the next filter so its GL objects are not left behind.
      filter.destroy();
    }
  }

  @Test
  public void factorsReachTheShader() {
    MosaicFilter mosaic = new MosaicFilter(0);
    mosaic.setIntensity(0.4f);
    mosaic.setRegion(new MosaicFilter.Region(0.1f, 0.2f, 0.3f, 0.4f));
    run(mosaic, 200, 100);
    // At 200x100, 0.1 of the width and 0.2 of the height are both 20 pixels, so the blocks stay
    // square.
    assertArrayEquals(new float[] {0.1f, 0.2f}, RecordingGLES20.uniforms.get("blockSize"), 1e-6f);
    assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f}, RecordingGLES20.uniforms.get("region"), 1e-6f);
    mosaic.setIntensity(0);
    run(mosaic, 200, 100);
    // At intensity 0 a block shrinks to one pixel: 1/200 across and 1/100 down.
    assertArrayEquals(new float[] {1 / 200f, 1 / 100f}, RecordingGLES20.uniforms.get("blockSize"), 1e-6f);

    run(new PartialMosaicFilter(0.4f), 200, 100);
    // With no region set, the partial mosaic covers the full width and half the height.
    assertArrayEquals(new float[] {0, 0, 1, 0.5f}, RecordingGLES20.uniforms.get("region"), 1e-6f);

    BeautyRetroFilter retro = new BeautyRetroFilter();
    retro.setIntensity(0.6f);
    retro.setSecondaryIntensity(0.3f);
    run(retro, 64, 48);
    // Both intensities reach their uniforms as they were set, without rescaling.
    assertEquals(0.6f, RecordingGLES20.uniforms.get("intensity")[0], 1e-6f);
    assertEquals(0.3f, RecordingGLES20.uniforms.get("secondaryIntensity")[0], 1e-6f);

    // beautyMono never sets the tone: it is fully applied.
    BeautyMonoFilter mono = new BeautyMonoFilter();
    mono.setIntensity(0.2f);
    run(mono, 64, 48);
    assertEquals(0.2f, RecordingGLES20.uniforms.get("intensity")[0], 1e-6f);
    assertEquals(1f, RecordingGLES20.uniforms.get("secondaryIntensity")[0], 1e-6f);
  }

  @Test
  public void bitmapFilterDrawsTheBitmapOverEachFace() {
    BitmapFilter filter = new BitmapFilter(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    filter.ifNeedInit(); // loads the bitmap into the texture it leaves bound
    int bitmapTexture = RecordingGLES20.texture;
    assertNotEquals(INPUT, bitmapTexture);
    filter.onOutputSizeChanged(200, 100);
    SparseArray<Face> faces = new SparseArray<>();
    // Both faces are placed on the 200x100 output that is set again by run below.
    faces.put(1, new Face(new PointF(50, 25), 40, 20, 10, 30));
    faces.put(2, new Face(new PointF(100, 50), 20, 10, 0, -15));
    filter.setFaces(faces);
    run(filter, 200, 100);

    assertEquals(3, RecordingGLES20.draws.size());
    assertEquals(INPUT, RecordingGLES20.draws.get(0)[0]);
    // {texture, centre x, centre y, x axis length, z angle, y axis length} in clip space
    float[][] expected = {{bitmapTexture, -0.3f, -0.3f, 0.2f * (float) Math.cos(Math.toRadians(10)), -30, 0.2f},
        {bitmapTexture, 0.1f, 0.1f, 0.1f, 15, 0.1f}};
    for (int i = 0; i < 2; i++) {
      // Draw 0 is the base image, so face i is draw i + 1.
      float[] m = RecordingGLES20.drawMatrices.get(i + 1);
      // The matrix is column-major: m[12] and m[13] hold the translation, the length and angle of
      // the first column give the x axis scale and z rotation, and the second column's length
      // gives the y axis scale.
      float[] actual = {RecordingGLES20.draws.get(i + 1)[0], m[12], m[13], (float) Math.hypot(m[0], m[1]),
          (float) Math.toDegrees(Math.atan2(m[1], m[0])), (float) Math.hypot(m[4], m[5])};
      assertArrayEquals(expected[i], actual, 1e-4f);
    }

    filter.setFaces(new SparseArray<>());
    // With no input texture given, the base image still samples unit 0, not the sprites' unit.
    filter.onDraw(-1, cube, coordinates);
    assertEquals(0f, RecordingGLES20.uniforms.get("inputImageTexture")[0], 0);
    run(filter, 200, 100);
    // With no faces left, only the base image is drawn.
    assertEquals(1, RecordingGLES20.draws.size());
    assertEquals(INPUT, RecordingGLES20.draws.get(0)[0]);
  }
}
