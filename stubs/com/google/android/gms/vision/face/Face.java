// Stand-in for Google Play services' vision Face: a face before the camera, its box in preview
// coordinates (top-left position, width, height). The test or the example makes them and shows them
// to the stand-in camera with CameraSource.setScene.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF position;
    private final float width;
    private final float height;

    public Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
