/*
 * Checks the App bridge actions for going back and exiting. Also checks that RunnerWebviewClient
 * loads the URL from its start intent.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.webkit.WebView;

import com.WCH.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class AppActionsTest extends AppTest {
    @Test
    public void backGoBackAndExit() throws Exception {
        // Back is first handed to the page as backbutton(). goBack with no history asks the page
        // to close, and with history calls WebView.goBack once.
        activity.onBackPressed();
        assertEquals("javascript:backbutton();", lastUrl());
        exec("App", "goBack");
        assertEquals("javascript:closeApp();", lastUrl());
        shadowOf(app.appView).setCanGoBack(true);
        exec("App", "goBack");
        assertEquals(1, shadowOf(app.appView).getGoBackInvocations());
        exec("App", "exit");
        assertTrue(activity.isFinishing());
        // exit both finishes the activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void webviewClientShowsGivenUrl() {
        Intent start = new Intent(activity, RunnerWebviewClient.class).putExtra("url", "http://a.test/p");
        RunnerWebviewClient client = Robolectric.buildActivity(RunnerWebviewClient.class, start).setup().get();
        assertEquals("http://a.test/p", shadowOf((WebView) client.findViewById(R.id.webview1)).getLastLoadedUrl());
    }
}
