package com.google.android.gms.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview on its own surface, with the layout's children (the graphic overlay)
 * laid over it, all filling this view.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView mSurfaceView;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        // Index 0 puts the surface first, so the children from the layout draw over the preview.
        addView(mSurfaceView, 0);
    }

    /** Starts the source on this view's surface and tells the overlay the preview's frame size. */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        cameraSource.start(mSurfaceView.getHolder());
        // With a null overlay the size is skipped, but the preview still runs.
        if (overlay != null) {
            // Preview frames come landscape; upright on the screen their width and height swap.
            Size size = cameraSource.getPreviewSize();
            overlay.setCameraInfo(size.getHeight(), size.getWidth(),
                    cameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child coordinates are relative to this view, so every child spans (0,0) to this
            // view's width and height, and the overlay and preview share one space.
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
