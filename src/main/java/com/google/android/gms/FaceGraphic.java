/*
 * Draws one face on a GraphicOverlay as a green outlined box with an id label above it. updateFace
 * stores each new position and asks the overlay to redraw. Later, the overlay's onDraw calls draw,
 * which maps the face's preview-frame coordinates into view coordinates.
 */
package com.google.android.gms;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.camera.GraphicOverlay;
import com.google.android.gms.vision.face.Face;

/** Draws a tracked face's box and id on the overlay. */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private final Paint mBoxPaint = new Paint();
    private final Paint mIdPaint = new Paint();
    /**
     * The field is volatile so draw sees a face stored by updateFace from another thread. draw
     * copies it into a local, so all four edges come from the same face.
     */
    private volatile Face mFace;
    private int mFaceId;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        mBoxPaint.setColor(Color.GREEN);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(5.0f);
        mIdPaint.setColor(Color.GREEN);
        mIdPaint.setTextSize(40.0f);
    }

    public void setId(int id) {
        mFaceId = id;
    }

    /** Takes the face's newest position and redraws. */
    public void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Face face = mFace;
        if (face == null) return;
        float x1 = translateX(face.getPosition().x);
        float x2 = translateX(face.getPosition().x + face.getWidth());
        float top = translateY(face.getPosition().y);
        float bottom = translateY(face.getPosition().y + face.getHeight());
        // With the front camera translateX mirrors, which puts x1 to the right of x2. min and max
        // keep the rectangle's left edge on the left.
        canvas.drawRect(Math.min(x1, x2), top, Math.max(x1, x2), bottom, mBoxPaint);
        canvas.drawText("id: " + mFaceId, Math.min(x1, x2), top - 10, mIdPaint);
    }
}
