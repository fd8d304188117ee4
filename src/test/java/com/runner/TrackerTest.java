/*
 * Drives four Tracking actions through exec and checks the FirebaseAnalytics log lines they
 * produce, in order. The screen set by setVisitedScreen is added as a screen parameter to the
 * later events but not to the user property.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Tracking reaches analytics, which records what it gets in the log (issue 9). */
public class TrackerTest extends AppTest {
    @Test
    public void trackingActionsReachAnalyticsWithTheCurrentScreen() throws Exception {
        exec("Tracking", "setVisitedScreen", "home");
        // The arguments read as key, value pairs followed by the event name last, as the expected
        // line with item=pen, qty=2 and event purchase shows.
        exec("Tracking", "sendEvent", "item", "pen", "qty", "2", "purchase");
        exec("Tracking", "sendComponent", "buyButton");
        exec("Tracking", "sendUserProperty", "plan", "gold");
        List<String> logged = new ArrayList<>();
        // Only messages under the FirebaseAnalytics tag are collected, in logging order, so the
        // assertion also checks the order of the four calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) logged.add(item.msg);
        assertEquals(Arrays.asList("event visited_screen {screen_name=home}",
                "event purchase {item=pen, qty=2, screen=home}",
                "event component_click {component=buyButton, screen=home}",
                "user property plan=gold"), logged);
    }
}
