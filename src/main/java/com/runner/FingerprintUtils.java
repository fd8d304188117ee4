/*
 * Runs one fingerprint check for the page and reports the outcome back to it. execute unpacks the
 * target window, the success and error rule names, and their parameter arrays. authenticate checks
 * for the sensor and for enrolled fingers, then listens. Every outcome goes through callFlow,
 * which hands the call to app.aSyncReturn.
 */
package com.runner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

// Fingerprint check through Android's FingerprintManager (Android 6+; Bridge creates it only there).
@SuppressLint({"NewApi", "MissingPermission"})
public class FingerprintUtils {

    private final FingerprintManager fingerprintManager;

    public FingerprintUtils() {
        fingerprintManager = (FingerprintManager) app.contexto.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    // args: [winTarget, onSuccess, onSuccessParams, onError, onErrorParams]
    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("authenticate")) {
            authenticate(args.getString(0), args.getString(1), args.getJSONArray(2), args.getString(3), args.getJSONArray(4));
        }
        return null;
    }

    private void authenticate(final String winTarget, final String onSuccess, final JSONArray onSuccessParams,
                              final String onError, final JSONArray onErrorParams) {
        // With no service or no sensor, the error rule is answered at once, without touching the
        // sensor.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            callFlow(winTarget, onError, onErrorParams, "Leitor biométrico não disponível");
            return;
        }
        // Hardware with no enrolled finger also answers the error rule before any listening
        // starts.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            callFlow(winTarget, onError, onErrorParams, "Nenhuma digital cadastrada");
            return;
        }

        // Listens until a finger is recognised or the sensor reports an error; a finger that is
        // not recognised leaves it listening.
        fingerprintManager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callFlow(winTarget, onSuccess, onSuccessParams, null);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callFlow(winTarget, onError, onErrorParams, String.valueOf(errString));
            }
        }, null);
    }

    // Only the error outcomes carry a message; success passes its params untouched. put(0, …)
    // replaces slot 0, so error params ["x", 5] become [message, 5]; an empty array gains the
    // message as its only item.
    private void callFlow(String winTarget, String funName, JSONArray params, String message) {
        try {
            if (message != null) {
                params.put(0, message);
            }
            app.aSyncReturn(app.getJSONTargetReturn(winTarget, funName, params));
        } catch (JSONException e) {
            // A JSONException is only logged, so the page then gets no answer.
            Log.e("Fingerprint", e.getMessage());
        }
    }
}
