/*
 * Receives two actions that carry the package name as a prefix. Location broadcasts forward their
 * last location to the location helper on app.bridge, or abort when there is no result or no
 * helper. The background notification's close action kills the app's own process.
 */
package com.runner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

public class UtilsBroadcastReceiver extends  BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The package-name prefix matches how Utils builds the close intent.
    String locationAction = context.getPackageName() + Consts.ACTION_LOCATION_UPDATES;
    String closeAction = context.getPackageName() + Consts.ACTION_CLOSE_NOTIFICATION;

    if (intent != null) {
      final String intentAction = intent.getAction();
      if (locationAction.equals(intentAction)) {
        LocationResult result = LocationResult.extractResult(intent);
        if (result != null && app.bridge != null && app.bridge.lUtils != null) {
          app.bridge.lUtils.onLocationChanged(result.getLastLocation());
        } else {
          this.abortBroadcast();
        }
      } else if (closeAction.equals(intentAction)){
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
      }
    }
  }



}
