/*
 * Covers PushPlugin's token actions and how push content is shown, by asserting the
 * showPushMessage or execFuncOnTarget URL that the page loaded last. Services are built with
 * Robolectric and handed the MESSAGING_EVENT intent directly. Taps arrive as the activity's intent
 * on resume, or through newIntent. The main looper is idled for 10 s so the delayed display runs.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.fcm.FCMFirebaseMessagingService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Push registration and push messages (issue 9). */
public class PushTest extends AppTest {
    @Test
    public void registerSendsTheStoredTokenThatGetPushIdAnswersUntilUnregister() throws Exception {
        assertEquals("", exec("PushPlugin", "getPushId"));
        exec("PushPlugin", "register", "tokenOk");
        String token = exec("PushPlugin", "getPushId");
        assertEquals(32, token.length());
        String sent = "javascript:execFuncOnTarget({\"winTarget\":\"" + app.mainForm
                + "\",\"funName\":\"tokenOk\",\"funArgs\":[\"" + token + "\"]})";
        assertEquals(sent, lastUrl());
        exec("PushPlugin", "unregister");
        assertEquals("", exec("PushPlugin", "getPushId"));
        exec("PushPlugin", "register", "tokenAgain");
        assertEquals(sent.replace("tokenOk", "tokenAgain"), lastUrl());
        assertEquals(token, exec("PushPlugin", "getPushId"));
    }

    @Test
    public void pushMessageIsShownAndADataOnlyOneIsNot() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Oi")
                .putExtra("gcm.notification.body", "Chegou").putExtra("params", "{\"id\":7}");
        Robolectric.buildService(FCMFirebaseMessagingService.class, push).create().startCommand(0, 1);
        String shown = "javascript:showPushMessage({\"t\u00edtulo\":\"Oi\",\"mensagem\":\"Chegou\",\"extras\":{\"id\":7}})";
        assertEquals(shown, lastUrl());
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("params", "{\"id\":9}");
        Robolectric.buildService(FCMFirebaseMessagingService.class, dataOnly).create().startCommand(0, 2);
        assertEquals(shown, lastUrl());
        push.removeExtra("params"); // a notification with no data is shown too
        Robolectric.buildService(FCMFirebaseMessagingService.class, push).create().startCommand(0, 3);
        assertEquals(shown.replace("{\"id\":7}", "{}"), lastUrl());
    }

    @Test
    public void tappedNotificationIsShownOnceAfterItsDelay() {
        Intent tap = new Intent().setPackage("com.WCH").putExtra("title", "Oi")
                .putExtra("message", "Tocou").putExtra("params", "{\"id\":8}");
        String shown = "javascript:showPushMessage({\"titulo\":\"Oi\",\"mensagem\":\"Tocou\",\"extras\":{\"id\":8}})";
        activity.setIntent(new Intent(tap)); // the tap that started the app
        controller.pause().resume();
        // Idling past the delay lets the queued display run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(shown, lastUrl());
        activity.onBackPressed();
        controller.newIntent(tap);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(shown, lastUrl());
        activity.onBackPressed();
        controller.pause().resume(); // neither tap is shown again
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Only backbutton() follows the back press, proving neither stored tap ran again.
        assertEquals("javascript:backbutton();", lastUrl());
    }
}
