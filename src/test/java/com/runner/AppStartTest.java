/*
 * Checks that startup loads the bundled index page, that the bridge answers synchronously, and
 * that errors reach the page.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppStartTest extends AppTest {
    @Test
    public void startLoadsThePageAndTheBridgeAnswers() throws Exception {
        assertEquals("file:///android_asset/www/index.html", lastUrl());
        assertEquals("1.0", exec("Utils", "getAppVersion"));
    }

    @Test
    public void unknownCallGoesToTheExceptionHandler() throws Exception {
        // An unknown call is answered through execFuncOnTarget with funName handleException.
        exec("Database", "next", "nope");
        assertEquals(true, lastUrl().startsWith("javascript:execFuncOnTarget("));
        assertEquals(true, lastUrl().contains("\"funName\":\"handleException\""));
    }
}
