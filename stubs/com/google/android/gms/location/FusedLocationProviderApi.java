// Stand-in for Google Play services' FusedLocationProviderApi, handing the work to Android's
// LocationManager: the newest known fix of the enabled providers, and updates sent to a
// PendingIntent by the provider the request's priority names.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager lm = manager(client);
        String provider = request.provider();
        // A device without the provider the priority names is served by its network provider.
        if (!lm.getAllProviders().contains(provider)) provider = LocationManager.NETWORK_PROVIDER;
        lm.requestLocationUpdates(provider, request.interval, 0, callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        manager(client).removeUpdates(callbackIntent);
    }
}
