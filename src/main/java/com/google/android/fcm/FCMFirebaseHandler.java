/*
 * Fetches the current Firebase instance ID token asynchronously and, when the task succeeds, saves
 * it in private shared preferences (file TokenFirebase, key IdToken) and logs it. It extends the
 * messaging service, so it also carries that class's message and token callbacks.
 */
package com.google.android.fcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.runner.app;

public class FCMFirebaseHandler extends FCMFirebaseMessagingService {
    public Task<InstanceIdResult> onTokenRefresh() {
        // The task is returned so the caller can attach its own listeners. The token is stored
        // only on success, so a failed fetch leaves any earlier saved token in place.
        return FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        SharedPreferences shp = app.contexto.getSharedPreferences("TokenFirebase", MODE_PRIVATE);
                        SharedPreferences.Editor editor = shp.edit();
                        editor.putString("IdToken", newToken);
                        // commit writes synchronously on the callback thread; its boolean result
                        // is ignored.
                        editor.commit();
                        Log.d("TOKEN: ",newToken);
                    }
                });

    }
}
