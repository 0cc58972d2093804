// Stand-in for Google Play services Mobile Vision (com.google.android.gms.vision.face), which no
// served package provides: only the members this project calls. It has no face model, so it
// finds no faces.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Builds with no options; Mobile Vision's builder also sets landmark, classification, mode
         * and tracking.
         */
        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
