/*
 * Receives Firebase push messages and passes each notification to the app's web view by running
 * showPushMessage with a JSON object literal as its argument. Title and body go under Portuguese
 * keys, and the data entry params, which must itself be a JSON string, becomes extras. Data-only
 * messages are dropped, and new tokens are only logged.
 */
package com.google.android.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.runner.app;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN",token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String notificationTitle = null, notificationBody = null;
        try {
            JSONObject json = new JSONObject();
            // A data-only message has no notification to show.
            if (remoteMessage.getNotification() == null) return;
            notificationTitle = remoteMessage.getNotification().getTitle();
            notificationBody = remoteMessage.getNotification().getBody();
            json.put("título",notificationTitle);
            json.put("mensagem",notificationBody);
            // Wraps the message's string-to-string data map so that params can be read with a
            // default.
            JSONObject MsgData = new JSONObject(remoteMessage.getData());
            // JSONObject JSON Extras para o Json da Notification
            json.put("extras", new JSONObject(MsgData.optString("params", "{}")));
            // The JSON text is put straight into the script as the argument, so the page receives
            // an object rather than a string.
            app.executeJsOnWebView("javascript:showPushMessage("+json.toString()+")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
