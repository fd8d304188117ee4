/*
 * Handles Waze SDK messages on a Handler, turning msg.what into a Waze_Message value by its
 * ordinal. A false connection status brings the app activity back to the front and shuts the SDK
 * down. Instruction, exit, distance and lane-side messages are logged, while ETA and route
 * messages only read their bundle values.
 */
package com.runner;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.waze.sdk.WazeSDKManager;

import java.lang.ref.WeakReference;

public class WazeMessageHandler  extends Handler {
  /**
   * A weak reference, so a pending message does not keep the activity alive.
   */
  private final WeakReference<app> mActivity;

  public WazeMessageHandler(app activity) {
    mActivity = new WeakReference<>(activity);
  }

  @Override
  public void handleMessage(Message msg) {
    // msg.what must be a valid Waze_Message ordinal, or the array lookup throws.
    WazeSDKManager.Waze_Message type = WazeSDKManager.Waze_Message.values()[msg.what];

    switch(type){
      case Waze_Message_CONNECTION_STATUS:
        // Any text other than "true" (case ignored), including null, parses to false.
        Boolean status = Boolean.valueOf(msg.getData().getString("STATUS"));
        if(!status)
        {
          Intent intent = new Intent(app.contexto, app.class);
          // REORDER_TO_FRONT brings an existing app activity forward instead of creating a new
          // one.
          intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          ContextCompat.startActivity(app.contexto, intent, null);
          WazeSDKManager.getInstance().terminateSDK();
        }
        break;
      case Waze_Message_ETA:
        String ETA_MINUTES = msg.getData().getString("ETA_MINUTES");
        break;
      case Waze_Message_INSTRUCTION:
        String INSTRUCTION = msg.getData().getString("INSTRUCTION");
        // The instruction text must be an integer; otherwise Integer.valueOf throws
        // NumberFormatException.
        int Instruction = Integer.valueOf(INSTRUCTION).intValue();
        Log.e("Instruction", "Instruction: " + INSTRUCTION);
        break;
      case Waze_Message_INSTRUCTION_EXIT:
        String INSTRUCTION_EXIT = msg.getData().getString("INSTRUCTION_EXIT");
        int Instruction_exit = Integer.valueOf(INSTRUCTION_EXIT).intValue();
        Log.e("Transportation", "INSTRUCTION EXIT MSG: " + INSTRUCTION_EXIT);
        break;
      case Waze_Message_DISTANCE:
        String DISTANCE_M = msg.getData().getString("DISTANCE_METERS");
        String DISTANCE_DISPLAY = msg.getData().getString("DISTANCE_DISPLAY");
        Log.e("Transportation", "Distance MSG: " + DISTANCE_M + " Meters");
        Log.e("Transportation", "Distance MSG DISPLAY: " + DISTANCE_DISPLAY);
        break;
      case Waze_Message_DIRECTION_SIDE:
        String LEFT_SIDE = msg.getData().getString("LEFT_LANE");
        boolean Direction = Boolean.valueOf(LEFT_SIDE).booleanValue();
        Log.e("Transportation", "Left Lane: " + Direction);
        break;
      case Waze_Message_ROUTE:
        String route = msg.getData().getString("GeoJson");
        break;
        default:
    }
  }
}
