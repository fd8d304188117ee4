// Stand-in for Google Play services' LocationSettingsStates: the callers read none of its states.
package com.google.android.gms.location;

public class LocationSettingsStates {
}
