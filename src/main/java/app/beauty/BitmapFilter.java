/*
 * Draws the frame with one sprite of a bitmap over each detected face; setFaces rebuilds the
 * sprite list, and the bitmap's texture exists only between onInit and onDestroy.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Draws the frame with the given bitmap over each face set by setFaces (the "hige" filter).
 */
public class BitmapFilter extends OverlayFilter {
    private final Bitmap bitmap;
    /**
     * NO_TEXTURE until onInit loads the bitmap on the GL thread, and again after onDestroy.
     */
    private int bitmapTexture = OpenGlUtils.NO_TEXTURE;

    public BitmapFilter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onInit() {
        super.onInit();
        bitmapTexture = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
        bitmapTexture = OpenGlUtils.NO_TEXTURE;
    }

    /**
     * Replaces the sprites with one bitmap per face, covering the face's box and turned by its
     * angles. The faces are in the pixels of this filter's output as glReadPixels returns them,
     * first row at the bottom, so a face's y grows upwards like clip space's and its
     * counter-clockwise Z angle was seen in a mirrored image: it turns the sprite clockwise.
     */
    public void setFaces(SparseArray<Face> faces) {
        // Clearing first drops sprites of faces no longer found; an empty array leaves no sprites
        // at all.
        clearSprites();
        float width = getOutputWidth();
        float height = getOutputHeight();
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            // Example: a 200 by 200 face at (220, 140) in a 640 by 480 output has centre (320,
            // 240), which maps to (0, 0), with size 0.3125 by about 0.417 of the output.
            float centerX = face.getPosition().x + face.getWidth() / 2;
            float centerY = face.getPosition().y + face.getHeight() / 2;
            addSprite(bitmapTexture,
                    centerX / width * 2 - 1, centerY / height * 2 - 1,
                    face.getWidth() / width, face.getHeight() / height,
                    face.getEulerY(), -face.getEulerZ());
        }
    }
}
