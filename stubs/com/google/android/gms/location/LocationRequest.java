// Stand-in for Google Play services' LocationRequest: how often and how precisely to locate. The
// priority picks the Android location provider that does the work.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    long interval = 3600000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Android's LocationManager has no fastest interval; updates come at the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    String provider() {
        if (priority == PRIORITY_HIGH_ACCURACY) return LocationManager.GPS_PROVIDER;
        if (priority == PRIORITY_NO_POWER) return LocationManager.PASSIVE_PROVIDER;
        return LocationManager.NETWORK_PROVIDER;
    }
}
