// Stand-in for Google Play services Mobile Vision (com.google.android.gms.vision), which no
// served package provides: only the members this project calls.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in a frame; the results are keyed by item id.
 */
public abstract class Detector<T> {

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Frees what the detector holds; it holds nothing here.
     */
    public void release() {
    }
}
