// Stand-in for GeoFire's GeoQuery: the points under a reference within a great-circle radius (km) of
// a centre, told to listeners as they enter, move inside and leave it.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0088;

    private final DatabaseReference ref;
    private final GeoLocation center;
    private final double radiusKm;
    private final List<ValueEventListener> watchers = new ArrayList<>();

    GeoQuery(DatabaseReference ref, GeoLocation center, double radiusKm) {
        this.ref = ref;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        ValueEventListener watcher = new ValueEventListener() {
            private Map<String, GeoLocation> inside = new HashMap<>();
            private boolean ready;

            @Override
            public void onDataChange(DataSnapshot points) {
                // Every point under the reference is reread and filtered by distance on each
                // change, whereas real GeoFire narrows the reads with geohash range queries.
                Map<String, GeoLocation> now = new HashMap<>();
                for (DataSnapshot point : points.getChildren()) {
                    GeoLocation at = GeoFire.locationOf(point.getValue());
                    if (at == null || distanceKm(center, at) > radiusKm) continue;
                    now.put(point.getKey(), at);
                    GeoLocation before = inside.get(point.getKey());
                    if (before == null) listener.onKeyEntered(point, point.getKey(), at);
                    else if (before.latitude != at.latitude || before.longitude != at.longitude)
                        listener.onKeyMoved(point, point.getKey(), at);
                }
                for (String key : inside.keySet()) if (!now.containsKey(key)) listener.onKeyExited(key);
                inside = now;
                if (!ready) {
                    ready = true;
                    listener.onGeoQueryReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGeoQueryError(error);
            }
        };
        watchers.add(watcher);
        ref.addValueEventListener(watcher);
    }

    public void removeAllListeners() {
        for (ValueEventListener watcher : watchers) ref.removeEventListener(watcher);
        watchers.clear();
    }

    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
