// Stand-in for Facebook's LoginManager: its login screen is Android's account picker for Facebook
// accounts; the answer comes back through the CallbackManager as onSuccess, onCancel or onError.
package com.facebook.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private Collection<String> permissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (resultCode != Activity.RESULT_OK || name == null) {
                    callback.onError(new FacebookAuthorizationException("The login screen gave no account"));
                    return true;
                }
                // The user id is a hash of the account name, so a given name always gives the same
                // id; the real SDK gets the id from Facebook's server.
                String userId = Long.toString(Math.abs(UUID.nameUUIDFromBytes(
                        name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()));
                AccessToken token = new AccessToken(userId, name, permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(userId));
                callback.onSuccess(new LoginResult(token));
                return true;
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The asked permissions are put into the token as granted, with no consent step as in the
        // real SDK.
        this.permissions = new ArrayList<>(permissions);
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.facebook.auth.login"}, false, null, null, null, null), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
