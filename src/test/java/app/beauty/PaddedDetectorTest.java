/*
 * Checks that PaddedDetector hands frames that need no padding straight to the wrapped detector
 * and returns that detector's answer as is, using a stub detector that records the frame it was
 * given.
 */
package app.beauty;

import static org.junit.Assert.assertSame;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaddedDetectorTest {

  // Only frames that need no padding: the padding path calls array() on a direct ByteBuffer, which
  // Android allows but this JVM refuses.
  @Test
  public void framesThatNeedNoPaddingReachTheDelegateUnchanged() {
    SparseArray<Face> found = new SparseArray<>();
    found.put(3, new Face(new PointF(1, 2), 3, 4, 0, 0));
    Frame[] received = new Frame[1];
    // The stub keeps the last frame it saw in a one-element array, since the anonymous class
    // cannot assign a local variable.
    PaddedDetector detector = new PaddedDetector(new Detector<Face>() {
      @Override
      public SparseArray<Face> detect(Frame frame) {
        received[0] = frame;
        return found;
      }
    });
    // A landscape frame, and a tall one whose width stays at 240 >= 147 once shrunk to 640 high.
    for (int[] size : new int[][] {{320, 240}, {720, 1920}}) {
      // An NV21 buffer holds width * height * 3 / 2 bytes: a full-size luma plane plus a half-size
      // chroma plane, so 320x240 needs 115200.
      Frame frame = new Frame.Builder()
          .setImageData(ByteBuffer.wrap(new byte[size[0] * size[1] * 3 / 2]), size[0], size[1], ImageFormat.NV21)
          .build();
      // assertSame checks identity: neither the result nor the frame may be copied or rewrapped.
      assertSame(found, detector.detect(frame));
      assertSame(frame, received[0]);
    }
  }
}
