// Stand-in for Google Play services' vision FaceDetector: with no face model on this machine it
// "detects" the faces the stand-in camera shows in each frame, keeping one id per face while it stays
// in view and giving a new id to each face that comes.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.IdentityHashMap;
import java.util.Map;

public class FaceDetector extends Detector<Face> {
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;
    private final Map<Face, Integer> ids = new IdentityHashMap<>();
    private int nextId;

    private FaceDetector() {
    }

    @Override
    protected synchronized SparseArray<Face> detect(Face[] inView) {
        Map<Face, Integer> seen = new IdentityHashMap<>();
        SparseArray<Face> faces = new SparseArray<>();
        for (Face face : inView) {
            Integer id = ids.get(face);
            if (id == null) id = nextId++;
            seen.put(face, id);
            faces.put(id, face);
        }
        ids.clear();
        ids.putAll(seen);
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
