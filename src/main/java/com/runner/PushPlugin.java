/*
 * Keeps the push token in the private SharedPreferences file TokenFirebase under the key IdToken.
 * execute dispatches to three actions: register asks FCMFirebaseHandler for a token refresh and
 * reports the stored value to a script on app.mainForm, getPushId reads the value, and unregister
 * deletes it.
 */
package com.runner;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.fcm.FCMFirebaseHandler;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONArray;
import org.json.JSONException;

public class PushPlugin {


    /**
     * Returns the token for getPushId and null for every other action, for unknown ones, and for
     * any exception, which is only printed.
     */
    public String execute(String action, JSONArray args) {
        try {
            if ("register".equals(action)) {
                this.pushRegister(args.getString(0));
                return null;
            } else if ("unregister".equals(action)) {
                pushUnregister();
                return null;
            } else if ("getPushId".equals(action)) {
                return getPushId();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return null;
    }

    /**
     * Once the refresh call has stored the token in "TokenFirebase", the token is sent to the
     * success script on the main form.
     */
    public static void pushRegister(final String pScriptSuccess) {
        FCMFirebaseHandler fcmHandler = new FCMFirebaseHandler();
        fcmHandler.onTokenRefresh().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The value sent is read from the preferences, not from instanceIdResult, and is
                // an empty string when the key is absent. Only success is listened for, so a
                // failed refresh calls no script.
                SharedPreferences prefs = app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE);
                JSONArray data = new JSONArray();
                data.put(prefs.getString("IdToken", ""));
                try {
                    app.aSyncReturn(app.getJSONTargetReturn(app.mainForm, pScriptSuccess, data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the stored push token, or "" when there is none.
     */
    public static String getPushId() {
        return app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE).getString("IdToken", "");
    }

    /**
     * Forgets the stored token.
     */
    public static void pushUnregister() {
        // commit writes synchronously, and its boolean result is ignored.
        app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE).edit().remove("IdToken").commit();
    }
}
