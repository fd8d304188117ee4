/*
 * Runs the WazeUtils actions through exec with a Waze package installed and without one, and
 * compares the WazeSDK log lines they produce. A further test feeds messages through a Messenger
 * into WazeMessageHandler and checks what it logs under the Instruction and Transportation tags.
 * No activity may be started by these messages.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.waze.sdk.WazeSDKManager.Waze_Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The Waze jobs, with Waze installed on the phone and without it. */
public class WazeTest extends AppTest {
    /**
     * Joins the messages logged under one tag, each followed by a newline, so a whole sequence can
     * be compared at once.
     */
    private static String log(String tag) {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) s.append(item.msg).append('\n');
        return s.toString();
    }

    @Test
    public void withWazeEachRequestReachesWaze() throws Exception {
        // Installing a com.waze package with a version name makes startSDK succeed and lets
        // getWazebuildnumber return that version.
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        waze.versionName = "4.90.0.2";
        shadowOf(activity.getPackageManager()).installPackage(waze);

        // startSDK takes the token, then -46.63, then -23.55, and answers "" on success. The log
        // line "drive to -23.55,-46.63" shows the two numbers written in the other order.
        assertEquals("", exec("WazeUtils", "startSDK", "token", -46.63, -23.55));
        // The numbers are logged in swapped order here too: -46.6, -23.5 becomes "drive to
        // -23.5,-46.6".
        exec("WazeUtils", "driveRequest", "", -46.6, -23.5);
        exec("WazeUtils", "searchRequest", "Av. Paulista");
        exec("WazeUtils", "searchRequestWithNavigation", "Av. Paulista", -46.6, -23.5);
        exec("WazeUtils", "stopNavigationRequest");
        exec("WazeUtils", "openWaze");
        assertEquals("com.waze", shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals("4.90.0.2", exec("WazeUtils", "getWazebuildnumber"));
        exec("WazeUtils", "terminateSDK");
        // After terminateSDK this search is not sent; it is logged as "not connected, ignored".
        exec("WazeUtils", "searchRequest", "Centro");
        assertEquals("connected\ndrive to -23.55,-46.63\ndrive to -23.5,-46.6\nsearch Av. Paulista\n"
                + "search Av. Paulista and navigate to -23.5,-46.6\nstop navigation\nopen Waze\n"
                + "disconnected\nnot connected, ignored: search Centro\n", log("WazeSDK"));
    }

    @Test
    public void withoutWazeStartFailsAndTheAppComesToTheFront() throws Exception {
        // Without the package, startSDK answers with a JSON mensagem and brings the app activity
        // forward with exactly FLAG_ACTIVITY_REORDER_TO_FRONT as its flags.
        assertEquals("{\"mensagem\":\"Não foi possível inicializar o Waze\"}",
                exec("WazeUtils", "startSDK", "token", -46.63, -23.55));
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.class.getName(), front.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        // getWazebuildnumber gives "" when Waze is absent, and later requests are logged as
        // ignored.
        assertEquals("", exec("WazeUtils", "getWazebuildnumber"));
        exec("WazeUtils", "driveRequest", "", -46.6, -23.5);
        assertEquals("Waze not installed\nnot connected, ignored: drive to -23.5,-46.6\n", log("WazeSDK"));
    }

    /**
     * keysAndValues is read in pairs, key then value, so its length must be even; an odd count
     * fails on the last key.
     */
    private void send(Messenger app, Waze_Message type, String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The message's what value is the ordinal of the Waze_Message constant.
        Message m = Message.obtain(null, type.ordinal());
        m.setData(data);
        app.send(m);
    }

    @Test
    public void messagesFromWazeAreHandled() throws Exception {
        Messenger app = new Messenger(new WazeMessageHandler(activity));
        send(app, Waze_Message.Waze_Message_ETA, "ETA_MINUTES", "12");
        send(app, Waze_Message.Waze_Message_INSTRUCTION, "INSTRUCTION", "3");
        send(app, Waze_Message.Waze_Message_INSTRUCTION_EXIT, "INSTRUCTION_EXIT", "2");
        send(app, Waze_Message.Waze_Message_DISTANCE, "DISTANCE_METERS", "350", "DISTANCE_DISPLAY", "350 m");
        send(app, Waze_Message.Waze_Message_DIRECTION_SIDE, "LEFT_LANE", "true");
        send(app, Waze_Message.Waze_Message_ROUTE, "GeoJson", "{\"type\":\"LineString\"}");
        send(app, Waze_Message.Waze_Message_CONNECTION_STATUS, "STATUS", "true");
        // Running the main looper's queue first ensures the sent messages have been handled before
        // the logs are read.
        ShadowLooper.idleMainLooper();
        // Only the instruction, exit, distance and lane messages log under these two tags. The
        // final check shows that none of the seven messages started an activity.
        assertEquals("Instruction: 3\n", log("Instruction"));
        assertEquals("INSTRUCTION EXIT MSG: 2\nDistance MSG: 350 Meters\nDistance MSG DISPLAY: 350 m\n"
                + "Left Lane: true\n", log("Transportation"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
