package com.google.android.gms.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View laid over the camera preview that draws its graphics. Graphics give their coordinates in
 * the camera preview's frame; scaleX/scaleY/translateX/translateY turn them into view coordinates
 * (mirrored for the front camera). Graphics may be added and removed from the detector's thread.
 */
public class GraphicOverlay extends View {
    /**
     * This also locks the preview size and mirroring, so a draw never sees a half-applied
     * setCameraInfo.
     */
    private final List<Graphic> mGraphics = new ArrayList<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mMirrored;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Frame size of the camera preview as shown (width and height as the screen holds them). */
    void setCameraInfo(int previewWidth, int previewHeight, boolean mirrored) {
        synchronized (mGraphics) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mMirrored = mirrored;
        }
        // This is outside the lock, and postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mGraphics) {
            // A graphic added twice is kept once, so it is never drawn twice.
            if (!mGraphics.contains(graphic)) mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (mGraphics) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mGraphics) {
            // Graphics draw while the lock is held, so their scale and translate calls all read
            // one consistent preview size.
            for (Graphic graphic : mGraphics) graphic.draw(canvas);
        }
    }

    /** Something drawn on the overlay. */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float x) {
            // Before setCameraInfo the preview width is 0 and coordinates pass through unscaled.
            // For example, with a preview 480 wide and a view 1080 wide, x = 100 becomes 225.
            return mOverlay.mPreviewWidth == 0 ? x : x * mOverlay.getWidth() / mOverlay.mPreviewWidth;
        }

        public float scaleY(float y) {
            return mOverlay.mPreviewHeight == 0 ? y : y * mOverlay.getHeight() / mOverlay.mPreviewHeight;
        }

        public float translateX(float x) {
            // For the front camera x is measured from the right edge, for example 1080 − 225 =
            // 855.
            return mOverlay.mMirrored ? mOverlay.getWidth() - scaleX(x) : scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }
}
