// Stand-in for GeoFire (no published GeoFire fits: this code's listener takes a DataSnapshot), on the
// database stand-in: each point is kept under the reference as <key>: {"l": [latitude, longitude]}.
package com.firebase.geofire;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GeoFire {
    public interface CompletionListener {
        void onComplete(String key, DatabaseError error) throws Exception;
    }

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(final String key, GeoLocation location, final CompletionListener listener) {
        // Only "l" is written. Real GeoFire also stores a geohash under "g", which this stub never
        // writes or reads.
        Map<String, Object> point = Collections.<String, Object>singletonMap("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(point, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference written) {
                try {
                    if (listener != null) listener.onComplete(key, error);
                } catch (Exception e) {
                    Log.e("GeoFire", "CompletionListener failed", e);
                }
            }
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(ref, center, radiusKm);
    }

    // The point a stored node holds, or null when it holds none.
    static GeoLocation locationOf(Object node) {
        Object l = node instanceof Map ? ((Map<?, ?>) node).get("l") : null;
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object lat = ((List<?>) l).get(0), lon = ((List<?>) l).get(1);
        if (!(lat instanceof Number) || !(lon instanceof Number)) return null;
        return new GeoLocation(((Number) lat).doubleValue(), ((Number) lon).doubleValue());
    }
}
