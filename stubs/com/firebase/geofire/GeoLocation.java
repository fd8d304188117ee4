// Stand-in for GeoFire's GeoLocation: a point in degrees.
package com.firebase.geofire;

public class GeoLocation {
    public final double latitude;
    public final double longitude;

    /**
     * No range check here, unlike GeoFire's GeoLocation, which throws IllegalArgumentException for
     * invalid coordinates.
     */
    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
