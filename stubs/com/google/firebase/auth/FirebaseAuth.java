// Stand-in for Firebase Authentication (its servers can't be reached here): keeps the users in memory
// for the life of the process; each call answers through a Task, whose listeners run on the main looper.
package com.google.firebase.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Users by what identifies them: "email:…", "phone:…", "uid:…" or "provider:account". */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<FirebaseUser, String> passwords = new HashMap<>();
    /** Codes sent by SMS, by verification id: {phone number, code}. */
    final Map<String, String[]> sentCodes = new HashMap<>();
    /**
     * Users and the signed-in user live only in this process, so getCurrentUser gives null after a
     * restart, unlike Firebase, which keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get("email:" + email);
        if (user == null) {
            return answer(null, new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user with the email " + email + "."));
        }
        if (!password.equals(passwords.get(user))) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user has none."));
        }
        return signIn(user);
    }

    /**
     * This stub takes any email and any password, unlike Firebase, which refuses a malformed email
     * (ERROR_INVALID_EMAIL) and a password shorter than six characters (a weak password).
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey("email:" + email)) {
            return answer(null, new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address " + email + " is already in use by another account."));
        }
        FirebaseUser user = user("email:" + email, null);
        user.email = email;
        passwords.put(user, password);
        return signIn(user);
    }

    /** No mail server here: the mail is logged, as its reader would see it. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey("email:" + email)) {
            return answer(null, new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user with the email " + email + "."));
        }
        Log.i("FirebaseAuth", "Mail to " + email + ": follow the link to reset your password.");
        return answer(null, null);
    }

    /** A custom token is a JWT whose claims name the user's uid. */
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        // The token's signature is never checked here, unlike Firebase, whose servers verify it;
        // any JWT with a uid claim signs in.
        JSONObject claims = claims(token);
        String uid = claims == null ? "" : claims.optString("uid");
        if (uid.isEmpty()) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN",
                    "The custom token format is incorrect."));
        }
        return signIn(user("uid:" + uid, uid));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            String[] sent = sentCodes.get(((PhoneAuthCredential) credential).verificationId);
            if (sent == null || !sent[1].equals(credential.token)) {
                return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The SMS verification code is invalid."));
            }
            sentCodes.remove(((PhoneAuthCredential) credential).verificationId);
            FirebaseUser user = user("phone:" + sent[0], null);
            user.phoneNumber = sent[0];
            return signIn(user);
        }
        // A Google ID token: a JWT whose claims name the account ("sub") and its email when asked for
        JSONObject claims = claims(credential.token);
        String sub = claims == null ? "" : claims.optString("sub");
        if (sub.isEmpty()) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed."));
        }
        String email = claims.optString("email", null);
        FirebaseUser user = user(email != null ? "email:" + email : "google.com:" + sub, null);
        if (email != null) {
            user.email = email;
            user.emailVerified = true;
        }
        return signIn(user);
    }

    /** Signs in with the provider's account on this device (Android's AccountManager), as its sign-in page would. */
    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        String type = "twitter.com".equals(provider.providerId) ? "com.twitter.android.auth.login" : provider.providerId;
        Account[] accounts = AccountManager.get(activity).getAccountsByType(type);
        if (accounts.length == 0) {
            return answer(null, new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED",
                    "No " + provider.providerId + " account signed in on this device."));
        }
        FirebaseUser user = user(provider.providerId + ":" + accounts[0].name, null);
        user.displayName = accounts[0].name;
        return signIn(user);
    }

    private FirebaseUser user(String key, String uid) {
        FirebaseUser user = users.get(key);
        if (user == null) {
            user = new FirebaseUser(uid != null ? uid : UUID.randomUUID().toString().replace("-", ""));
            users.put(key, user);
        }
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return answer(new AuthResult(user), null);
    }

    static JSONObject claims(String jwt) {
        try {
            return new JSONObject(new String(Base64.decode(jwt.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    static <T> Task<T> answer(T result, Exception failure) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (failure == null) source.setResult(result);
        else source.setException(failure);
        return source.getTask();
    }
}
