package com.runner;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.FileProvider;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android would; the page's part is played through the Bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<app> controller;
    protected app activity;

    @Before
    public void startApp() {
        // FileProvider keeps its roots across tests; each test has new storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup runs create, start and resume, the way Android starts the app.
        controller = Robolectric.buildActivity(app.class).setup();
        activity = controller.get();
    }

    /** Calls the Bridge as the page does, then lets the main looper run what the call posted. */
    protected String exec(String service, String action, Object... args) throws Exception {
        // The args go as one JSON array string, the way the page sends them.
        String answer = app.bridge.exec(service, action, new JSONArray(Arrays.asList(args)).toString());
        // This runs the work the call posted to the main thread, such as loadUrl, before the test
        // checks it.
        ShadowLooper.idleMainLooper();
        return answer;
    }

    protected String lastUrl() {
        // Idling first makes a pending loadUrl count as loaded.
        ShadowLooper.idleMainLooper();
        return shadowOf(app.appView).getLastLoadedUrl();
    }
}
