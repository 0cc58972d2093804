// Stand-in for Google Play services Mobile Vision (com.google.android.gms.vision.face), which no
// served package provides: only the members this project calls.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * A face found in a frame: its box in the frame's pixels and its head angles in degrees.
 */
public class Face {
    private final PointF position;
    private final float width;
    private final float height;
    private final float eulerY;
    private final float eulerZ;

    public Face(PointF position, float width, float height, float eulerY, float eulerZ) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    /**
     * The top-left corner of the face's box.
     */
    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * The turn of the head about the frame's vertical axis.
     */
    public float getEulerY() {
        return eulerY;
    }

    /**
     * The tilt of the head in the frame's plane, counter-clockwise positive.
     */
    public float getEulerZ() {
        return eulerZ;
    }
}
