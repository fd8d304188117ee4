// Stand-in for Firebase Auth's PhoneAuthProvider: checks the number is in E.164 form and "sends" a code.
// No SMS can be sent here: the code is logged, as the phone would show it.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private final FirebaseAuth auth;

    private PhoneAuthProvider(FirebaseAuth auth) {
        this.auth = auth;
    }

    public static PhoneAuthProvider getInstance(FirebaseAuth auth) {
        return new PhoneAuthProvider(auth);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The timeout and activity are ignored, and onVerificationCompleted is never called, unlike
     * Firebase, which may verify a number on its own (instant verification or SMS auto-retrieval)
     * and call it.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{1,14}")) {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The phone number " + phoneNumber + " is not in E.164 format: [+][country code][number]."));
                    return;
                }
                String verificationId = UUID.randomUUID().toString();
                String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000));
                synchronized (auth) {
                    auth.sentCodes.put(verificationId, new String[]{phoneNumber, code});
                }
                Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": " + code + " is your verification code.");
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
