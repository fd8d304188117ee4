/*
 * Runs FingerprintUtils.authenticate against Robolectric's fingerprint manager shadow, setting
 * hardware and enrolled fingers, and compares the URL with UtilsTest.ret. Success passes the
 * success rule's own ["p"], while each failure replaces the error rule's ["e"] with a message.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import android.hardware.fingerprint.FingerprintManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

public class FingerprintTest extends AppTest {
    private ShadowFingerprintManager sensor() {
        // The shadow belongs to the activity's own manager, so settings made here are what
        // authenticate sees.
        return Shadow.extract(activity.getSystemService(FingerprintManager.class));
    }

    private void authenticate() throws Exception {
        exec("FingerprintUtils", "authenticate", "{w}", "ok", new JSONArray("[\"p\"]"), "erro", new JSONArray("[\"e\"]"));
    }

    @Test
    public void recognisedFingerSendsSuccess() throws Exception {
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        authenticate();
        sensor().authenticationSucceeds();
        assertEquals(UtilsTest.ret("{w}", "ok", "[\"p\"]"), lastUrl());
    }

    @Test
    public void missingSensorOrFingerSendsError() throws Exception {
        // With no hardware the first message is sent; with hardware but no enrolled finger the
        // second is sent.
        authenticate();
        assertEquals(UtilsTest.ret("{w}", "erro", "[\"Leitor biométrico não disponível\"]"), lastUrl());
        sensor().setIsHardwareDetected(true);
        authenticate();
        assertEquals(UtilsTest.ret("{w}", "erro", "[\"Nenhuma digital cadastrada\"]"), lastUrl());
    }
}
