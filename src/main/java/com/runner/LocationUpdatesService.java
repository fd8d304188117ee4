/*
 * Owns a GoogleApiClient for the fused location provider. onCreate builds the client,
 * requestLocationUpdates connects it once permission is granted, onConnected registers
 * high-accuracy updates, and onDestroy removes them and disconnects. The flag saved through
 * Utils.setRequestingLocationUpdates is set true at the request, even while permission is still
 * pending. onDestroy sets it back to false.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Background GPS (ServicoGPS=true): bound by app while it runs, it requests location updates that
 * reach UtilsBroadcastReceiver through app.getPendingIntent().
 */
public class LocationUpdatesService extends Service implements GoogleApiClient.ConnectionCallbacks {
    /**
     * 10 * 1000 is 10 000 ms, so updates are asked for every ten seconds.
     */
    private static final long UPDATE_INTERVAL = 10 * 1000;

    private final IBinder mBinder = new LocalBinder();
    private GoogleApiClient mGoogleApiClient;

    /**
     * Lets a client bound in the same process get this instance and call requestLocationUpdates on
     * it directly.
     */
    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Asks for the location permission (request 102) when missing, else connects; onConnected requests the updates. */
    public void requestLocationUpdates() {
        Utils.setRequestingLocationUpdates(this, true);
        // Without permission, this only asks and returns before connecting, so onConnected is not
        // reached from this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The cast needs app.contexto to be an Activity, since requestPermissions works on an
            // Activity.
            ActivityCompat.requestPermissions((Activity) app.contexto, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Consts.PERMISSIONS_REQUEST_LOCATION_FOR_SERVICE);
            return;
        }
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL);
        // onDestroy removes these updates by passing app.getPendingIntent() again, which matches
        // this registration through that intent.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, app.getPendingIntent());
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onDestroy() {
        // Removing updates needs a connected client. If the client never connected, only the flag
        // is cleared.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, app.getPendingIntent());
            mGoogleApiClient.disconnect();
        }
        Utils.setRequestingLocationUpdates(this, false);
        super.onDestroy();
    }
}
