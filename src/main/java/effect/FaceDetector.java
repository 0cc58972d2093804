/*
 * Converts each read-back RGBA frame to a grey NV21 image and hands it to the wrapped detector,
 * storing the faces it returns. start and stop create and release the detector, and faces is
 * replaced whole by detect or stop, so a caller holding an earlier array keeps seeing that one.
 */
package effect;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import app.beauty.PaddedDetector;

/**
 * Finds faces in RGBA pixels read back from GL, with the Mobile Vision face detector behind a
 * PaddedDetector. detect needs start first; getFaces keeps the last result until stop.
 */
public class FaceDetector {
    private final Context context;
    private Detector<Face> detector;
    /**
     * Never null: empty at first and after stop.
     */
    private SparseArray<Face> faces = new SparseArray<>();

    public FaceDetector(Context context) {
        this.context = context;
    }

    public void start() {
        detector = new PaddedDetector(
                new com.google.android.gms.vision.face.FaceDetector.Builder(context).build());
    }

    public void stop() {
        if (detector != null) {
            detector.release();
            detector = null;
        }
        faces = new SparseArray<>();
    }

    public boolean isStarted() {
        return detector != null;
    }

    /**
     * Turns the pixels into a grey NV21 frame (luminance, then neutral chroma) in the same row
     * order and detects its faces. glReadPixels writes R, G, B, A bytes into each int in native
     * order, which is little-endian on Android, so red is the int's low byte.
     */
    public void detect(IntBuffer rgba, int width, int height) {
        // A luma plane plus interleaved chroma at half size rounded up; 640 by 480 gives 307,200 +
        // 153,600 = 460,800 bytes.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        for (int i = 0; i < width * height; i++) {
            // Absolute get(i) reads leave the buffer's position untouched.
            int pixel = rgba.get(i);
            int red = pixel & 0xff;
            int green = (pixel >> 8) & 0xff;
            int blue = (pixel >> 16) & 0xff;
            // The weights sum to 256, so the shift keeps the result within 0 to 255; white gives
            // 255 × 256 >> 8 = 255.
            nv21[i] = (byte) ((red * 77 + green * 150 + blue * 29) >> 8);
        }
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);

        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21)
                .build();
        faces = detector.detect(frame);
    }

    public SparseArray<Face> getFaces() {
        return faces;
    }

    public void release() {
        stop();
    }
}
