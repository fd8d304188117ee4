/*
 * Tests AudioUtils recording and voice capture through the bridge, using Robolectric's
 * MediaRecorder shadow. Some tests swap it for FailingRecorder or EmptyRecorder to make prepare or
 * stop fail. startRecord answers 0 while it asks for the microphone permission and 1 once it
 * records. stopRecord answers the file path, and voice capture answers the page from the activity
 * result.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.speech.RecognizerIntent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

public class AudioTest extends AppTest {
    /** A recorder whose prepare fails as a busy microphone makes it fail. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // prepare declares no IOException here, so sneaky throws the checked exception without
            // wrapping it.
            AudioTest.<RuntimeException>sneaky(new IOException("busy"));
        }
    }

    /** A recorder stopped before it took any sound: stop fails, as it does then. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        /**
         * Keeps the shadow whose stop ran, so the test can check its state afterwards.
         */
        static EmptyRecorder stopped;

        @Implementation
        @Override
        protected void stop() {
            stopped = this;
            throw new RuntimeException("stop failed");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable t) throws T {
        // Because of erasure, the cast to T does nothing at run time, so a checked Throwable
        // leaves a method that declares only the unchecked T.
        throw (T) t;
    }

    private String a(String action, Object... args) throws Exception {
        return exec("AudioUtils", action, args);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void asksPermissionThenRecords() throws Exception {
        // With no permission yet, the answer is 0 and the last permission requested is
        // RECORD_AUDIO.
        assertEquals("0", a("startRecord", "AAC"));
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant();
        assertEquals("1", a("startRecord", "AAC"));
        String path = a("stopRecord");
        // The path lies in the app's audioDir, starts with recordAudio, and ends in .aac for the
        // AAC format.
        assertTrue(path, path.startsWith(activity.getDir("audioDir", 0).getPath() + "/recordAudio"));
        assertTrue(path, path.endsWith(".aac"));
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void failedRecordingStartAnswersNothing() throws Exception {
        grant();
        // When prepare fails, startRecord answers null.
        assertNull(a("startRecord", "MP4"));
    }

    @Test
    @Config(shadows = EmptyRecorder.class)
    public void stopRightAfterStartStillReleasesTheRecorder() throws Exception {
        grant();
        assertEquals("1", a("startRecord", "AAC"));
        assertTrue(a("stopRecord").endsWith(".aac"));
        // Even though stop threw, a path is still answered and the recorder ends up released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, EmptyRecorder.stopped.getState());
    }

    @Test
    public void voiceCaptureReturnsSpokenText() throws Exception {
        grant();
        a("startVoiceCapture", "{w}", "ok", new JSONArray(), "erro", new JSONArray());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // The speech result comes back under request code 1001.
        assertEquals(1001, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singleton("ola"))));
        // The recognised words reach the page as the ok rule's argument, in the form UtilsTest.ret
        // builds.
        assertEquals(UtilsTest.ret("{w}", "ok", "[\"ola\"]"), lastUrl());
    }
}
