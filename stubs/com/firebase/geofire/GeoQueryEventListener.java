// Stand-in for GeoFire's GeoQueryEventListener (this code's variant, which hands over the point's
// DataSnapshot): told as points enter, move inside and leave a GeoQuery.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {
    void onKeyEntered(DataSnapshot snapshot, String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(DataSnapshot snapshot, String key, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
