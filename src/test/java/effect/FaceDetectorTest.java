/*
 * Drives effect.FaceDetector through start, detect and stop: detect turns 160 x 2 RGBA pixels into
 * a grey NV21 frame for the vision detector behind it and keeps that detector's faces, and stop
 * releases the detector and leaves no faces.
 */
package effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {

  @Test
  public void pixelsReachTheVisionDetectorAsGreyNv21ThroughPaddedDetector() throws Exception {
    FaceDetector faceDetector = new FaceDetector(RuntimeEnvironment.getApplication());
    faceDetector.start();
    assertTrue(faceDetector.isStarted());

    // The stand-in vision detector finds no faces, so one that records stands in behind the
    // PaddedDetector.
    SparseArray<Face> found = new SparseArray<>();
    found.put(1, new Face(new PointF(0, 0), 10, 10, 0, 0));
    Frame[] received = new Frame[1];
    boolean[] released = new boolean[1];
    // Reflection ties the test to FaceDetector's private field detector and to that object's field
    // delegate; renaming either makes getDeclaredField throw NoSuchFieldException.
    Field detectorField = FaceDetector.class.getDeclaredField("detector");
    detectorField.setAccessible(true);
    Object padded = detectorField.get(faceDetector);
    Field delegateField = padded.getClass().getDeclaredField("delegate");
    delegateField.setAccessible(true);
    delegateField.set(padded, new Detector<Face>() {
      @Override
      public SparseArray<Face> detect(Frame frame) {
        received[0] = frame;
        return found;
      }

      @Override
      public void release() {
        released[0] = true;
      }
    });

    // 160 x 2 RGBA pixels as glReadPixels leaves them in ints (little-endian: red in the low byte):
    // red, white, blue, then black.
    int[] pixels = new int[160 * 2];
    pixels[0] = 0xff0000ff;
    pixels[1] = 0xffffffff;
    pixels[2] = 0xffff0000;
    faceDetector.detect(IntBuffer.wrap(pixels), 160, 2);

    // detect keeps the very array the detector returned, not a copy.
    assertSame(found, faceDetector.getFaces());
    assertEquals(160, received[0].getMetadata().getWidth());
    assertEquals(2, received[0].getMetadata().getHeight());
    ByteBuffer data = received[0].getGrayscaleImageData();
    byte[] nv21 = new byte[data.remaining()];
    data.get(nv21);
    // 160 * 2 = 320 luminance bytes plus half as many chroma bytes gives 480.
    assertEquals(160 * 2 * 3 / 2, nv21.length);
    // Red, white, blue and black come out as grey levels 76, 255, 28 and 0, so blue counts for
    // less brightness than red.
    assertArrayEquals(new byte[] {76, (byte) 255, 28, 0}, Arrays.copyOf(nv21, 4));
    // Index 320 is the first byte after the luminance plane; it and the last byte hold 128, the
    // neutral chroma value, which keeps the frame grey.
    assertEquals(128, nv21[160 * 2] & 0xff);
    assertEquals(128, nv21[nv21.length - 1] & 0xff);

    faceDetector.stop();
    assertFalse(faceDetector.isStarted());
    assertTrue(released[0]);
    // getFaces gives an empty array after stop, not null.
    assertEquals(0, faceDetector.getFaces().size());
  }
}
