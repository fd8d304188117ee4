// Stand-in for Google Play services' vision CameraSource: a camera with no lens. While started it
// hands the detector a frame at the requested rate, each frame being the faces the test or the
// example has put before the camera with setScene. takePicture answers on another thread, as a camera
// does, with the JPEG of a plain upright picture: as wide as the preview is high and as high as it is
// wide, as a phone held upright takes it.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.face.Face;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    private static volatile Face[] scene = new Face[0];
    private final Detector<?> detector;
    private Size previewSize = new Size(1024, 768);
    private int facing = CAMERA_FACING_BACK;
    private float fps = 30.0f;
    private volatile Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Puts these faces (and only these) before the camera. */
    public static void setScene(Face... faces) {
        scene = faces.clone();
    }

    /**
     * The holder is ignored and no preview is drawn on it, unlike the real source, which shows the
     * camera preview there.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frames != null) return this;
        final long pause = Math.max(1, Math.round(1000 / fps));
        frames = new Thread(new Runnable() {
            @Override
            public void run() {
                while (frames == Thread.currentThread()) {
                    detector.receiveFrame(scene);
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "CameraSource frames");
        frames.start();
        return this;
    }

    public synchronized void stop() {
        Thread running = frames;
        frames = null;
        if (running == null) return;
        running.interrupt();
        try {
            running.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                Bitmap picture = Bitmap.createBitmap(previewSize.getHeight(), previewSize.getWidth(), Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.LTGRAY);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
                if (jpeg != null) jpeg.onPictureTaken(out.toByteArray());
            }
        }, "CameraSource picture").start();
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            // The size is kept exactly as asked, whereas the real source picks the nearest size
            // the camera supports.
            source.previewSize = new Size(width, height);
            return this;
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
