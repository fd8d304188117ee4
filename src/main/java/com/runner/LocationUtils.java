/*
 * Serves location calls from the bridge: execute maps action names to permission requests, the
 * location settings screen, one-shot fixes from the platform LocationManager or the fused
 * provider, and periodic monitoring. Asynchronous answers go through app.aSyncReturn, to the
 * caller's form and events or to fixed targets. startMonitoringGPS stores the monitoring state
 * (rule, extra parameters, priority and intervals), onConnected and onLocationChanged read it, and
 * disconnect clears the rule. The GoogleApiClient is built once and connected on demand; updates
 * are requested only after onConnected has set isMonitoring.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtils  extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener
{
    /**
     * Built lazily by initGoogleApiClient; stays null until an action needs the fused provider.
     */
    private GoogleApiClient googleApiClient = null;
    private final Context mContext;
    /**
     * Static, so a value set through SetStringLocation is shared by every instance.
     */
    public static String location;
    /**
     * Fixed target for connection-failure alerts and monitoring updates.
     */
    private String winTarget = "{00000000-0000-0000-0000-000000000001}";
    /**
     * Non-null while monitoring is requested: onConnected restarts updates only then, and
     * onLocationChanged sends fixes only then.
     */
    private String monitoringRule;
    /**
     * Only priority has a default; interval and fastestInterval stay 0 until startMonitoringGPS
     * sets them, and onConnected uses them only once startMonitoringGPS has set a rule.
     */
    private int interval, fastestInterval, priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Extra values appended after the location in each monitoring reply.
     */
    private JSONArray monitoringParams;

    /**
     * Set by onConnected and cleared by onConnectionSuspended; startMonitoringGPSCoords requests
     * updates only while it is true.
     */
    private boolean isMonitoring = false;

    public LocationUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Returns a string at once: "" by default, "true" or "false" for enableGPS, a JSON object for
     * the coordinate reads; currentLocation and monitoring answer later through app.aSyncReturn.
     */
    public String execute(String action, final JSONArray args) throws JSONException {

        String ret = "";
        // Se não tem permissão, pede em separado.
        if(!(action.equals("getCurrentLocation")) && hasLocationPermission()==false && app.checkingPermission==false){
            app.Extra.put("service", "LocationUtils");
            app.Extra.put("action", action);
            app.Extra.put("args", args);
            if(!Consts.isBox) {
                ActivityCompat.requestPermissions((Activity) app.contexto, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Consts.PERMISSIONS_REQUEST_LOCATION);
                Consts.isBox = true;
            }
            return ret;
        }

        switch (action){
            // Without permission this is reached only while a check is pending, and the result
            // then stays "".
            case "enableGPS": // String
                if(hasLocationPermission()){
                    ret = String.valueOf(enableGPS());
                }
                break;
            case "statusGPS":
                ret = "Depreciado";
                break;
            // args: 0 form id, 1 success event, 2 error event.
            case "currentLocation":
                // Re-run after a refused permission: the caller gets error -303 and the pending
                // flag is cleared.
                if(app.checkingPermission && !hasLocationPermission()) {
                    JSONArray err = new JSONArray();
                    err.put("-303");
                    app.aSyncReturn(app.getJSONTargetReturn(args.get(0).toString(), args.get(2).toString(), err));
                    app.checkingPermission = false;
                    ret = "Depreciado";
                }
                else {
                    // The client is created if needed and its connection started before statusGPS,
                    // whose settings check uses the client.
                    this.initGoogleApiClient();
                    statusGPS(args.get(0).toString(), args.get(1).toString(), args.get(2).toString());
                }
                break;
            case "disconnect":
                this.disconectGoogleApiClient();
                break;
            case "getCurrentLocation":
                // getCurrentLocation skips the permission prompt above, so without permission it
                // answers "{}" at once.
                if (!hasLocationPermission()) {
                    ret = "{}";
                }
                else{
                    this.initGoogleApiClient();
                    // Blocks the calling thread until the client connects, then returns the fused
                    // last fix as JSON.
                    ret = this.getActualLocation();
                }
                break;
            case "getGPSLastCoords":
                if(!hasLocationPermission()){
                    ret = "{}";
                }
                else {
                    this.initGoogleApiClient();
                    ret = this.getActualLocation();
                }
                break;
            // args: 0 priority, 1 interval in ms, 2 fastest interval in ms, 4 event name, 5 extra
            // parameters; index 3 is not read. The fields keep these values so onConnected can
            // restart monitoring with them.
            case "startMonitoringGPS":
                if(hasLocationPermission()){
                    priority = args.getInt(0);
                    interval = args.getInt(1);
                    fastestInterval = args.getInt(2);
                    monitoringRule = args.getString(4);
                    // In org.json, JSONObject.NULL.equals(null) is true, so a JSON null becomes an
                    // empty parameter list.
                    monitoringParams = args.get(5).equals(null) ? new JSONArray():args.getJSONArray(5);
                    startMonitoringGPSCoords(priority, interval, fastestInterval);
                }
                else{
                    // Without permission, any running monitoring is stopped instead.
                    this.disconectGoogleApiClient();
                }
                break;
        }

        return ret;
    }

    /**
     * Inicia uma aplicação pelo package e classe
     * @param _package Package da aplicação ex: "com.myapp"
     * @param path Path da classe ex: "com.myapp.MainActivity"
     */
    public void openApp(String _package, String path){
        // Builds a launcher-style intent aimed at one explicit component.
        Intent it = new Intent(Intent.ACTION_MAIN, null);
        it.addCategory(Intent.CATEGORY_LAUNCHER);

        ComponentName cn = new ComponentName(_package, path);
        it.setComponent(cn);

        // NEW_TASK is required when an activity is started from a context that may not be an
        // Activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.contexto.startActivity(it);
    }

    /**
     * Apontar o onLocationChanged para as coordenadas
     */
    @Deprecated
    public String SelectedGps(){
        // Tries GPS first, then network, and returns the last known fix as pipe-separated
        // name|value pairs, e.g. "latitude|-23.5|longitude|-46.6|altitude| 760.0|...". It returns
        // "" when no provider is enabled, when neither provider has a cached fix, or when anything
        // throws, such as a missing permission.
        try {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    // Registering for updates before reading the last known fix gives the provider
                    // a chance to produce one; updates are removed when a fix is returned here or
                    // first reaches onLocationChanged.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    if (locationManager != null) {
                        Location location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if(location != null){
                            String coordenadas = "latitude|"+location.getLatitude()+"|longitude|"+location.getLongitude()+"|altitude| "+location.getAltitude()+"|accuracy|"+location.getAccuracy()+"|heading|"+location.getBearing()+"|speed|"+location.getSpeed()+"|timestamp|"+location.getTime();
                            // Clears the Location object once its values are in the string.
                            location.reset();
                            // removeUpdates(this) drops every registration of this listener, so
                            // the GPS and network requests are both cancelled.
                            locationManager.removeUpdates(this);
                            return coordenadas;
                        }
                    }
                }

                // Reached when GPS is off or had no cached fix; in the second case the GPS
                // registration stays until onLocationChanged receives a fix.
                if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                    if (locationManager != null) {
                        Location location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if(location != null){
                            String coordenadas = "latitude|"+location.getLatitude()+"|longitude|"+location.getLongitude()+"|altitude| "+location.getAltitude()+"|accuracy|"+location.getAccuracy()+"|heading|"+location.getBearing()+"|speed|"+location.getSpeed()+"|timestamp|"+location.getTime();
                            location.reset();
                            locationManager.removeUpdates(this);
                            return coordenadas;
                        }
                    }
                }

            }
        }catch (Exception e){
            return "";
        }
        return "";
    }

    public boolean enableGPS(){
        // The GPS state is read before the settings screen opens, so the result shows the state
        // before the user changes anything.
        LocationManager lm = (LocationManager)app.contexto.getSystemService(LOCATION_SERVICE);
        boolean isGPSEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Intent inte = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); app.contexto.startActivity(inte);
        return isGPSEnable;
    }

    /**
     * With the GPS provider off, the answer comes later from the settings check; with it on, a
     * one-shot fix from SelectedGps is sent at once.
     */
    public void statusGPS(final String Form, final String Evento, final String eventoErro) throws JSONException {
        LocationManager lm = (LocationManager)app.contexto.getSystemService(LOCATION_SERVICE);
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            this.settingsrequest(Form, Evento, eventoErro);
        }
        else{
            String coordenadas = this.SelectedGps();
            // Error
            if(coordenadas.equals("")){
                JSONArray err = new JSONArray();
                // -304 means GPS is on but SelectedGps found no fix.
                err.put("-304");
                app.aSyncReturn(app.getJSONTargetReturn(Form, eventoErro, err));

            }
            else{
                // Payload is [form, event, coordinates], with coordinates in SelectedGps's pipe
                // format.
                JSONArray jsc = new JSONArray();
                jsc.put(0, Form);
                jsc.put(1, Evento);
                jsc.put(2, coordenadas);
                // Success goes to a fixed target; eventoErro is used only for errors.
                app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000000}", "onSuccessGPS", jsc));
            }
        }
    }

    public void SetStringLocation (String coordenadas){ this.location = coordenadas; }
    public String GetStringLocation(){ return location; }

    /**
     * Builds the client once, with this object receiving its callbacks; connect runs on every
     * call, and GoogleApiClient ignores it while already connected or connecting.
     */
    private void initGoogleApiClient(){

        if(getGoogleApiClient() == null){
            setGoogleApiClient(
                    new GoogleApiClient.Builder(app.contexto)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build()
            );
        }

        getGoogleApiClient().connect();
    }

    private  void disconectGoogleApiClient(){
        // The client may not exist yet. Monitoring updates go to app's PendingIntent and outlive the
        // connection, so they are removed first; a later connection restarts them only after a new
        // startMonitoringGPS.
        monitoringRule = null;
        if(getGoogleApiClient() != null){
            if(getGoogleApiClient().isConnected()){
                LocationServices.FusedLocationApi.removeLocationUpdates(getGoogleApiClient(), app.getPendingIntent());
            }
            getGoogleApiClient().disconnect();
        }
    }

    /**
     * Example: the first startMonitoringGPS with no connected client takes the else branch. The
     * connection then reaches onConnected, which sets isMonitoring and, because monitoringRule is
     * set, calls back here with the stored fields, now taking the first branch.
     */
    private void startMonitoringGPSCoords(int prio, long inter, long fstInter) {
        if(isMonitoring && getGoogleApiClient().isConnected()){
            // The current last fix is sent at once, so the caller need not wait for the first
            // interval; onLocationChanged drops a null fix.
            this.onLocationChanged(getGPSLastCoords());
            LocationRequest locReq = new LocationRequest();
            locReq.setInterval(inter);
            locReq.setFastestInterval(fstInter);
            locReq.setPriority(prio);
            // Periodic updates go to app's PendingIntent, not to this object's listener methods.
            LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), locReq, app.getPendingIntent());
        }
        else{
            this.initGoogleApiClient();
        }
    }

    private Location getGPSLastCoords() {
        if(getGoogleApiClient() != null){
            getGoogleApiClient().connect();
        }
        // Unless the client is already connected, waits on the calling thread (the page's bridge
        // thread) until the connect started above succeeds or fails; getLastLocation may still
        // return null when there is no fix.
        if(!getGoogleApiClient().isConnected()){
            getGoogleApiClient().blockingConnect();
        }
        // Null when the fused provider has no fix.
        return LocationServices.FusedLocationApi.getLastLocation(getGoogleApiClient());
    }

    /**
     * Example: with no fix the reply is "{}"; otherwise it is an object with latitude, longitude,
     * altitude, accuracy, heading (the bearing), speed and timestamp in milliseconds since the
     * epoch.
     */
    public String getActualLocation() throws JSONException {
        Location _loc;
        _loc = getGPSLastCoords();
        JSONObject _aux = new JSONObject("{}");
        if(_loc != null){
            _aux.put("latitude", _loc.getLatitude());
            _aux.put("longitude", _loc.getLongitude());
            _aux.put("longitude", _loc.getLongitude());
            _aux.put("altitude", _loc.getAltitude());
            _aux.put("accuracy", _loc.getAccuracy());
            _aux.put("heading", _loc.getBearing());
            _aux.put("speed", _loc.getSpeed());
            _aux.put("timestamp", _loc.getTime());
        }
        return _aux.toString();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Every connection, including a reconnect, restarts monitoring with the stored parameters
        // once startMonitoringGPS has set a rule (disconnect clears it).
        isMonitoring = true;
        if(monitoringRule != null){
            this.startMonitoringGPSCoords(priority, interval, fastestInterval);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Clearing the flag makes the next startMonitoringGPSCoords reconnect instead of
        // requesting updates on a suspended client.
        isMonitoring = false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        try {
            // The failure reaches the user as an "alert" on winTarget with ConnectionResult's
            // text.
            app.aSyncReturn(app.getJSONTargetReturn(winTarget, "alert", new JSONArray().put(connectionResult.toString())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // getGPSLastCoords passes null when there is no fix.
        if(location == null){
            return;
        }
        // A fix has come: the provider updates SelectedGps registered are no longer needed.
        ((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

        try {
            JSONObject locaction = new JSONObject("{}");
            locaction.put("latitude", location.getLatitude());
            locaction.put("longitude", location.getLongitude());
            locaction.put("longitude", location.getLongitude());
            locaction.put("altitude", location.getAltitude());
            locaction.put("accuracy", location.getAccuracy());
            locaction.put("heading", location.getBearing());
            locaction.put("speed", location.getSpeed());
            locaction.put("timestamp", location.getTime());
            // Without a rule the fix is dropped once the platform updates are removed. Example:
            // params ["a", 2] give [{"latitude":...}, "a", 2], sent as the monitoringRule event.
            if(monitoringRule != null){
                JSONArray jar = new JSONArray();
                jar.put(locaction);
                for (int i = 0; i < monitoringParams.length(); i++) {
                    jar.put(monitoringParams.get(i));
                }

              app.aSyncReturn(app.getJSONTargetReturn(winTarget, monitoringRule, jar));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void settingsrequest(final String Form, final String Evento, final String eventoErro) {
        // Checks whether the current settings can serve a high-accuracy request every 10 s
        // (fastest 5 s); the request is used only for this check, and no updates are requested
        // here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10*1000);
        locationRequest.setFastestInterval(5*1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Always show the settings dialog
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(getGoogleApiClient(), builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        try {
                            // The settings now allow it, so statusGPS runs again and repeats its
                            // provider check from the start.
                            statusGPS(Form, Evento, eventoErro);
                        } catch (Exception e) {
                            Log.d("MakerMobile GPS Erro", e.getMessage());
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // The form, event and target are parked in app fields because the
                            // dialog result returns through the activity with REQUEST_CHECK_SETTINGS.
                            app.FormReference = Form;
                            app.BarcodeFuncSucess = Evento;
                            app.BarcodeFuncError = eventoErro;
                            status.startResolutionForResult((Activity) app.contexto, app.REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        try {
                            // Write internal error here
                            JSONArray err = new JSONArray();
                            // -305 means the settings cannot be changed through a dialog on this
                            // device.
                            err.put(0, "-305");
                            app.aSyncReturn(app.getJSONTargetReturn(Form, eventoErro, err));
                        } catch (Exception e) {
                            Log.d("MakerMobile GPS Erro", e.getMessage());
                        }

                        break;
                }
            }
        });
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so coarse permission alone counts as no permission.
     */
    public boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

}
