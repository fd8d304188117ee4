package com.runner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** A dynamic link in the starting intent runs the stored flow on resume (issue 9). */
public class DynamicLinkTest extends AppTest {
    @Test
    public void resumeRunsTheStoredFlowWithTheLinksLastSegment() throws Exception {
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.page.link/offer/summer24")));
        controller.pause().resume();
        // With no flow stored, the link is ignored and only the page loads.
        assertEquals("file:///android_asset/www/index.html", lastUrl());
        exec("Utils", "createsharedpreferences", "dynamicLinkFlow", "OpenOffer");
        controller.pause().resume();
        // The flow receives the link's last path segment: /offer/summer24 gives summer24.
        assertEquals("javascript:top.ebfFlowExecute(\"OpenOffer\", [\"summer24\"])", lastUrl());
        activity.onBackPressed();
        controller.pause().resume(); // the link was handled: it does not run again
        assertEquals("javascript:backbutton();", lastUrl());
        // A new intent brings a new link, which runs the flow again.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.page.link/offer/fall24"))).resume();
        assertEquals("javascript:top.ebfFlowExecute(\"OpenOffer\", [\"fall24\"])", lastUrl());
    }
}
