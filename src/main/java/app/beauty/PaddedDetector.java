package app.beauty;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import app.call.Logger;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wraps a detector and pads frames with a short side before passing them on.
 */
public class PaddedDetector extends Detector<Face> {

    /**
     * Every frame, padded or not, goes on to this delegate, and release() is forwarded to it as
     * well.
     */
    private Detector<Face> delegate;

    public PaddedDetector(Detector<Face> delegate) {
        this.delegate = delegate;
    }

    /**
     * Pads the image's height with black rows up to the target height.
     */
    private Frame padHeight(Frame frame, int targetHeight) {
        // Precondition: targetHeight is at least imageHeight. Source rows are read as packed rows
        // of imageWidth bytes, starting at the buffer's array offset.
        Frame.Metadata metadata = frame.getMetadata();
        int imageWidth = metadata.getWidth();
        int imageHeight = metadata.getHeight();

        Logger.debug("Padded image from: " + imageWidth + "x" + imageHeight + " to " + imageWidth + "x" + targetHeight);

        ByteBuffer frameBuffer = frame.getGrayscaleImageData();
        int arrayOffset = frameBuffer.arrayOffset();
        byte[] frameData = frameBuffer.array();

        // One byte per pixel, only the luminance plane is copied
        ByteBuffer dataBuffer = ByteBuffer.allocateDirect(imageWidth * targetHeight);
        int paddedOffset = dataBuffer.arrayOffset();
        byte[] paddedFrameData = dataBuffer.array();

        // The copy never writes the rows from imageHeight up to targetHeight, so this fill is what
        // leaves them zero.
        Arrays.fill(paddedFrameData, (byte) 0);

        // Source and destination use the same row stride, so the copy fills the first imageHeight
        // rows and the rest stays padding.
        for (int i = 0; i < imageHeight; i++) {
            System.arraycopy(frameData,
                            arrayOffset + i * imageWidth,
                            paddedFrameData,
                            paddedOffset + i * imageWidth,
                            imageWidth);
        }

        // Create the image data holder with the new width/height
        Frame modifiedFrame = new Frame.Builder()
                .setImageData(dataBuffer, imageWidth, targetHeight, ImageFormat.NV21)
                .setId(metadata.getId())
                .setTimestampMillis(metadata.getTimestampMillis())
                .setRotation(metadata.getRotation())
                .build();

        return modifiedFrame;
    }

    /**
     * Pads each row of the image with black pixels up to the target width.
     */
    private Frame padWidth(Frame frame, int targetWidth) {
        // Precondition: targetWidth is at least imageWidth. Otherwise the copied rows would
        // overlap or overrun the new buffer.
        Frame.Metadata metadata = frame.getMetadata();
        int imageWidth = metadata.getWidth();
        int imageHeight = metadata.getHeight();

        Logger.debug("Padded image from: " + imageWidth + "x" + imageHeight + " to " + targetWidth + "x" + imageHeight);

        ByteBuffer frameBuffer = frame.getGrayscaleImageData();
        int arrayOffset = frameBuffer.arrayOffset();
        byte[] frameData = frameBuffer.array();

        // One byte per pixel, only the luminance plane is copied
        ByteBuffer dataBuffer = ByteBuffer.allocateDirect(targetWidth * imageHeight);
        int paddedOffset = dataBuffer.arrayOffset();
        byte[] paddedFrameData = dataBuffer.array();

        Arrays.fill(paddedFrameData, (byte) 0);

        // Destination rows advance by targetWidth and source rows by imageWidth, so each row ends
        // in targetWidth - imageWidth zero bytes. For example, padding 100 to 147 leaves 47 per
        // row.
        for (int i = 0; i < imageHeight; i++) {
            System.arraycopy(frameData,
                             arrayOffset + i * imageWidth,
                             paddedFrameData,
                             paddedOffset + i * targetWidth,
                             imageWidth);
        }

        // Create the image data holder with the new width/height
        Frame modifiedFrame = new Frame.Builder()
                .setImageData(dataBuffer, targetWidth, imageHeight, ImageFormat.NV21)
                .setId(metadata.getId())
                .setTimestampMillis(metadata.getTimestampMillis())
                .setRotation(metadata.getRotation())
                .build();

        return modifiedFrame;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        Frame paddedFrame = frame;

        int frameWidth = frame.getMetadata().getWidth();
        int frameHeight = frame.getMetadata().getHeight();

        // If height of image is greater than the max preview height
        final int previewMaxWidth = 640;
        final int previewMaxHeight = 1280;
        final int LENGTH_THRESHOLD = 147;
        // For example, a 300x1920 frame gives lengthMultiplier 1920 / 640 = 3.0 and shrunkWidth
        // floor(300 / 3.0) = 100. That is below 147, so the width is padded to ceil(147 * 3.0) =
        // 441.
        if(frameHeight > previewMaxHeight) {
            // Factor by which the frame is shrunk
            double lengthMultiplier = frameHeight / (double) previewMaxWidth;
            int shrunkWidth = (int) Math.floor((double) frameWidth / lengthMultiplier);

            // If the shrunk width is less than threshold
            if(shrunkWidth < LENGTH_THRESHOLD) {
                // Find the length that it needs to be to not go below the threshold
                int paddedLength = (int) Math.ceil(LENGTH_THRESHOLD * lengthMultiplier);

                // Pad the width of image
                paddedFrame = padWidth(frame, paddedLength);
            }

        } // If width of image is greater than the max preview width
        else if(frameWidth > previewMaxHeight) {
            double lengthMultiplier = frameWidth / (double) previewMaxWidth;
            int shrunkHeight = (int) Math.floor((double) frameHeight / lengthMultiplier);

            // By the same reasoning, paddedLength here always exceeds frameHeight, as padHeight
            // requires.
            if(shrunkHeight < LENGTH_THRESHOLD) {
                int paddedLength = (int) Math.ceil(LENGTH_THRESHOLD * lengthMultiplier);

                paddedFrame = padHeight(frame, paddedLength);
            }
        } else {
            // Otherwise if frame width is less than default threshold
            if(frameWidth < LENGTH_THRESHOLD) {
                // Pad the image to default threshold
                paddedFrame = padWidth(frame, LENGTH_THRESHOLD);
            }
        }

        // paddedFrame is still the original frame when no branch padded it.
        return delegate.detect(paddedFrame);
    }

    @Override
    public void release() {
        delegate.release();
    }
}
