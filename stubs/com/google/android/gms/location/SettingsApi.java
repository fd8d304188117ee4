// Stand-in for Google Play services' SettingsApi: checks with Android's LocationManager that the
// provider each request needs is on. A provider that is off is resolved by the location settings
// screen; one the device lacks cannot be resolved.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = FusedLocationProviderApi.manager(client);
        Status status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
        for (LocationRequest r : request.requests) {
            if (!lm.getAllProviders().contains(r.provider())) {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
                break;
            }
            if (!lm.isProviderEnabled(r.provider())) {
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
    }
}
