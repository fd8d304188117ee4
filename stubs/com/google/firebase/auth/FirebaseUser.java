// Stand-in for Firebase Auth's FirebaseUser: a user kept in memory by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    String email;
    String displayName;
    String phoneNumber;
    Uri photoUrl;
    boolean emailVerified;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** No mail server here: the mail is logged, as its reader would see it. */
    public Task<Void> sendEmailVerification() {
        if (email == null) {
            return FirebaseAuth.answer(null, new FirebaseAuthInvalidUserException("ERROR_INVALID_EMAIL", "This user has no email address."));
        }
        Log.i("FirebaseAuth", "Mail to " + email + ": follow the link to verify your email address (user " + uid + ").");
        return FirebaseAuth.answer(null, null);
    }
}
