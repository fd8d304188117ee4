/*
 * Drives the LocationUtils bridge actions against Robolectric's shadow LocationManager and checks
 * the javascript URL that reaches the page through lastUrl. Each test either grants fine location
 * or leaves it out, then injects GPS fixes with fix. reset runs before every test: it clears
 * Consts.isBox and app.checkingPermission, which stay set between tests, and it points lm at the
 * activity's location service shadow. Asynchronous answers come after a trigger: a permission
 * result, a result from the settings screen, or a simulated fix.
 */
package com.runner;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTest {
    /**
     * Passed back to onRequestPermissionsResult as the permissions the answer is for.
     */
    static final String[] PERM = {ACCESS_FINE_LOCATION};
    ShadowLocationManager lm;

    @Before
    public void reset() {
        Consts.isBox = false;
        app.checkingPermission = false;
        // Taken from the activity's own service, so fixes simulated on lm reach the listeners
        // LocationUtils registers there.
        lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    }

    /**
     * Only the latitude varies, so assertions can match the fixed "longitude|-46.5|" part of the
     * success string. The time is set to now so the fix counts as recent. simulateLocation both
     * delivers the fix to listeners and makes it the last known location.
     */
    Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-46.5);
        l.setTime(System.currentTimeMillis());
        lm.simulateLocation(l);
        return l;
    }

    /**
     * Asks for one location with window target form, success rule onOk and error rule onErr, then
     * returns whatever was loaded afterwards.
     */
    String current() throws Exception {
        exec("LocationUtils", "currentLocation", "form", "onOk", "onErr");
        return lastUrl();
    }

    void assertError(String code) {
        String url = lastUrl();
        // Matches the exact execFuncOnTarget JSON, so the test fails if the code goes to any rule
        // other than onErr or arrives with other arguments.
        assertTrue(url, url.contains("\"winTarget\":\"form\",\"funName\":\"onErr\",\"funArgs\":[\"" + code + "\"]"));
    }

    @Test
    public void callWithoutPermissionAsksAndIsRerunOnTheAnswer() throws Exception {
        current();
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(99, PERM, new int[]{PackageManager.PERMISSION_DENIED});
        assertError("-303");
        assertEquals("{}", exec("LocationUtils", "getCurrentLocation"));

        current();
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant();
        fix(-23.5);
        activity.onRequestPermissionsResult(99, PERM, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastUrl(), lastUrl().contains("\"funName\":\"onSuccessGPS\",\"funArgs\":[\"form\",\"onOk\",\"latitude|-23.5|longitude|-46.5|"));
    }

    @Test
    public void lastCoordsAreTheFixAsJson() throws Exception {
        grant();
        assertEquals("{}", exec("LocationUtils", "getGPSLastCoords"));
        Location l = fix(-23.5);
        JSONObject json = new JSONObject(exec("LocationUtils", "getGPSLastCoords"));
        assertEquals(-23.5, json.getDouble("latitude"), 0);
        assertEquals(l.getTime(), json.getLong("timestamp"));
        long t = System.nanoTime();
        assertEquals(json.toString(), exec("LocationUtils", "getCurrentLocation"));
        assertTrue("no wait once connected", System.nanoTime() - t < 1000000000L);
        assertEquals(7, json.length());
        assertTrue("no unrequested monitoring", lm.getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void currentLocationWithoutFixAnswers304() throws Exception {
        // With permission but no fix, the answer is -304. The listener stays registered until a
        // fix arrives, and that first fix must remove it.
        grant();
        current();
        assertError("-304");
        fix(1);
        lastUrl();
        assertTrue("the first fix ends the updates", lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffGoesThroughTheSettingsScreen() throws Exception {
        // With GPS disabled, the call opens the location source settings for a result. A cancel
        // answers -303. Coming back with GPS on and a fix gives onSuccessGPS. With the provider
        // removed, the answer is -305.
        grant();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        current();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertError("-303");

        current();
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(-23.5);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(lastUrl(), lastUrl().contains("onSuccessGPS"));

        lm.removeProvider(LocationManager.GPS_PROVIDER);
        current();
        assertError("-305");
    }

    @Test
    public void enableGpsOpensTheSettingsAndStatusIsDeprecated() throws Exception {
        // enableGPS answers "true" and starts the settings screen; statusGPS only answers
        // "Depreciado".
        grant();
        assertEquals("true", exec("LocationUtils", "enableGPS"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Depreciado", exec("LocationUtils", "statusGPS"));
    }

    @Test
    public void monitoringSendsTheLastFixThenEachNewOne() throws Exception {
        grant();
        // disconnect answers "" even when nothing is being monitored.
        assertEquals("", exec("LocationUtils", "disconnect"));
        fix(1);
        exec("LocationUtils", "startMonitoringGPS", 100, 0, 0, null, "onMove", new JSONArray().put("p"));
        String url = lastUrl();
        // Monitoring first sends the last known fix (latitude 1) to onMove.
        assertTrue(url, url.contains("\"funName\":\"onMove\",\"funArgs\":[{\"latitude\":1,"));
        // The params array given to startMonitoringGPS is appended after the location object.
        assertTrue(url, url.endsWith(",\"p\"]})"));
        fix(2);
        assertTrue(lastUrl(), lastUrl().contains("\"funArgs\":[{\"latitude\":2,"));
        fix(3);
        assertTrue(lastUrl(), lastUrl().contains("\"funArgs\":[{\"latitude\":3,"));
        assertEquals("", exec("LocationUtils", "disconnect"));
        // disconnect sends no new call, so the last URL still carries latitude 3, and no
        // pending-intent updates remain.
        assertTrue(lastUrl(), lastUrl().contains("\"latitude\":3,"));
        assertTrue(lm.getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void backgroundServiceAsksPermissionThenRequestsUpdates() throws Exception {
        // Forces the private isGPSServiceEnabled flag on the activity and sets ServicoGPS, so that
        // a restart starts the background service path.
        Field enabled = app.class.getDeclaredField("isGPSServiceEnabled");
        enabled.setAccessible(true);
        enabled.set(activity, true);
        app.properties.setProperty("ServicoGPS", "true");
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        // Registered before the restart, so bindService hands the activity this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, LocationUpdatesService.class), service.onBind(null));
        controller.pause().stop().restart();
        lastUrl();
        // Before any permission, the service path asks with code 102 and already records that
        // updates are requested.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Utils.requestingLocationUpdates(activity));

        grant();
        activity.onRequestPermissionsResult(102, PERM, new int[]{PackageManager.PERMISSION_GRANTED});
        lastUrl();
        // Granting leads to exactly one pending-intent request on the GPS provider; destroying the
        // activity stops the service.
        assertEquals(1, lm.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
        controller.destroy();
        assertEquals(LocationUpdatesService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
