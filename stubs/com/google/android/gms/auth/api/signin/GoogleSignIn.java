// Stand-in for Google Play services' GoogleSignIn: turns the account picker's answer into the account,
// with an (unsigned) ID token naming it when the options asked for one.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignIn {
    /** Options of the sign-in screen last started. */
    static GoogleSignInOptions pending = GoogleSignInOptions.DEFAULT_SIGN_IN;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            source.setException(new ApiException(12501, "Sign in cancelled: no account chosen"));
            return source.getTask();
        }
        String idToken = null;
        if (pending.serverClientId != null) {
            try {
                JSONObject claims = new JSONObject().put("iss", "accounts.google.com")
                        .put("aud", pending.serverClientId).put("sub", name);
                if (pending.email) claims.put("email", name);
                // The token is unsigned (alg none and an empty third part), unlike the ID tokens
                // the Play services library returns, which Google signs.
                idToken = part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".";
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        source.setResult(new GoogleSignInAccount(idToken));
        return source.getTask();
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
