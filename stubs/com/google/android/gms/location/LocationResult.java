// Stand-in for Google Play services' LocationResult: the fix that Android's LocationManager put in
// the intent it sent to a PendingIntent given to FusedLocationApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationResult {
    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    /** The result an intent holds, or null when it holds none. */
    public static LocationResult extractResult(Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
