// Stand-in for Google Play services' vision Detector: takes each camera frame (here the faces the
// stand-in camera shows), detects its items and hands them to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

public abstract class Detector<T> {
    private Processor<T> processor;

    protected abstract SparseArray<T> detect(Face[] inView);

    /**
     * This is always true here, but Play services answers false until the detector's files are
     * downloaded.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Face[] inView) {
        SparseArray<T> items = detect(inView);
        if (processor != null) processor.receiveDetections(new Detections<>(items));
    }

    public void release() {
        if (processor != null) processor.release();
        processor = null;
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
