// Stand-in for the Waze SDK's WazeSDKManager: Waze is another program on the phone (package
// com.waze). initSDK connects when it is installed and tells the app's messenger the connection
// status; the requests Waze would carry out are recorded in the log (tag "WazeSDK").
package com.waze.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class WazeSDKManager {
    /** The kinds of message Waze sends to the app's messenger (Message.what is the ordinal). */
    public enum Waze_Message {
        Waze_Message_CONNECTION_STATUS, Waze_Message_ETA, Waze_Message_INSTRUCTION,
        Waze_Message_INSTRUCTION_EXIT, Waze_Message_DISTANCE, Waze_Message_DIRECTION_SIDE,
        Waze_Message_ROUTE
    }

    private static final String TAG = "WazeSDK", WAZE = "com.waze";
    private static WazeSDKManager instance;
    private Context context;
    private Messenger messenger;

    public static synchronized WazeSDKManager getInstance() {
        if (instance == null) instance = new WazeSDKManager();
        return instance;
    }

    /** The two ints are display options; the app passes -1 for Waze's defaults. */
    public boolean initSDK(Context context, Messenger messenger, PendingIntent openApp, int option1, int option2, String token) {
        this.context = context.getApplicationContext();
        boolean connected = !getWazebuildnumber(context).isEmpty();
        Message m = Message.obtain(null, Waze_Message.Waze_Message_CONNECTION_STATUS.ordinal());
        Bundle data = new Bundle();
        data.putString("STATUS", String.valueOf(connected));
        m.setData(data);
        try {
            messenger.send(m);
        } catch (RemoteException e) {
            connected = false;
        }
        this.messenger = connected ? messenger : null;
        Log.i(TAG, connected ? "connected" : "Waze not installed");
        return connected;
    }

    public void terminateSDK() {
        if (messenger != null) Log.i(TAG, "disconnected");
        messenger = null;
    }

    public void openWaze() {
        if (request("open Waze"))
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://")).setPackage(WAZE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public String getWazebuildnumber(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(WAZE, 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void stopNavigationRequest() {
        request("stop navigation");
    }

    public void searchRequestWithNavigation(String text, double lat, double lon) {
        request("search " + text + " and navigate to " + lat + "," + lon);
    }

    public void searchRequest(String text) {
        request("search " + text);
    }

    public void driveRequest(double lat, double lon) {
        request("drive to " + lat + "," + lon);
    }

    private boolean request(String what) {
        boolean connected = messenger != null;
        Log.i(TAG, (connected ? "" : "not connected, ignored: ") + what);
        return connected;
    }
}
