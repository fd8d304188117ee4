// Stand-in for Firebase's instance id (its servers can't be had here): this install's token is made
// once, at random, and kept in the application's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        try {
            // Firebase finds the application by itself; so does this, through the running ActivityThread.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                // This token is made on the device rather than issued by Firebase's servers, so it
                // is never refreshed.
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
            }
            final String kept = token;
            source.setResult(new InstanceIdResult() {
                public String getToken() {
                    return kept;
                }
            });
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
