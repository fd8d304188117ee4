/*
 * Runs Utils actions through exec on the app's activity and checks what each one leaves behind.
 * The checks cover preferences, dialogs, notifications, intents, device info, media, the process,
 * and a bonded Bluetooth printer. Results are read from Robolectric shadows, from the last URL the
 * app loaded, and from private Utils fields read by reflection. Several checks depend on activity
 * lifecycle steps driven through controller, so the order of calls inside each test matters.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.ParcelUuid;
import android.os.Process;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

public class UtilsTest extends AppTest {
    /** The script app.aSyncReturn loads for a rule. */
    static String ret(String winTarget, String funName, String funArgs) {
        // funArgs is inserted as it is, without quotes, so callers pass JSON text such as ["p1"]
        // or []; winTarget and funName are wrapped in quotes.
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + winTarget + "\",\"funName\":\"" + funName
                + "\",\"funArgs\":" + funArgs + "})";
    }

    private String u(String action, Object... args) throws Exception {
        return exec("Utils", action, args);
    }

    private NotificationManager nm() {
        return activity.getSystemService(NotificationManager.class);
    }

    /**
     * Field.get with a null owner works only for a static field, which is how the btAdapter read
     * below works.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = Utils.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void preferencesAlertAndBackground() throws Exception {
        // A value stored directly under another key must also appear, so getallpreferences returns
        // every value in the file, not only those added by createsharedpreferences.
        activity.getSharedPreferences("p", 0).edit().putString("000000", "a").commit();
        u("createsharedpreferences", "p", "b");
        u("createsharedpreferences", "p", "c");
        // The values are compared as sets, so the test does not depend on the order of the
        // @@@-joined values.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")),
                new HashSet<>(Arrays.asList(u("getallpreferences", "p").split("@@@"))));
        u("clearpreferences", "p");
        // After clearing, the answer is the empty string, not null.
        assertEquals("", u("getallpreferences", "p"));

        u("showAlert", "Aviso", "Texto");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Aviso", dialog.getTitle());
        assertEquals("Texto", dialog.getMessage());

        // isInBackground answers with the text false or true, and pausing the activity through
        // controller flips it.
        assertEquals("false", u("isInBackground"));
        controller.pause();
        assertEquals("true", u("isInBackground"));
    }

    @Test
    public void notificationRuleReturns() throws Exception {
        // The arguments are the rule name, its arguments as a JSONArray, the title, the text, two
        // boolean flags and notification id 7.
        u("createNotification", "regra", new JSONArray("[\"p1\"]"), "Titulo", "Texto", true, false, 7);
        Notification n = shadowOf(nm()).getNotification(7);
        assertEquals("Titulo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The stored rule runs when the activity is paused and resumed. The last URL is then the
        // execFuncOnTarget script aimed at app.mainForm, and the notificationRule preferences are
        // left empty.
        controller.pause().resume();
        assertEquals(ret(app.mainForm, "regra", "[\"p1\"]"), lastUrl());
        assertTrue(activity.getSharedPreferences("notificationRule", 0).getAll().isEmpty());

        // Here the rule arguments are the string "null" rather than a JSONArray, and the script
        // carries [] for them. returnNotification sends the rule without a pause and resume.
        u("createNotification", "outra", "null", "T", "X", true, false, 8);
        u("returnNotification");
        assertEquals(ret(app.mainForm, "outra", "[]"), lastUrl());
    }

    @Test
    public void intentsDeviceInfoAndView() throws Exception {
        // openUrl and OpenUrlOnNewTab are both expected to start a plain ACTION_VIEW intent for
        // the URL.
        u("openUrl", "http://a.test/x");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://a.test/x", i.getAction() + " " + i.getDataString());
        u("OpenUrlOnNewTab", "http://b.test/y");
        i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://b.test/y", i.getAction() + " " + i.getDataString());
        u("appBringToFront");
        assertEquals(app.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The sticky battery broadcast reports level 42 on a scale of 100, and getDeviceInfo is
        // expected to report 42 as Battery Level.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        JSONObject info = new JSONObject(u("getDeviceInfo"));
        assertEquals(42, info.getInt("Battery Level"));
        assertEquals("1.0", info.getString("App Version"));
        assertEquals("Android", info.getString("OS Type"));
        assertEquals("1.0", u("getAppVersion"));

        // With hardware acceleration turned off, the web view must be on a software layer.
        u("SetHardwareAccelerated", false);
        assertEquals(View.LAYER_TYPE_SOFTWARE, app.appView.getLayerType());
        u("enableDebugMode", true);
        assertFalse(lastUrl().contains("handleException"));
    }

    @Test
    public void playsAndExits() throws Exception {
        // The shadow is given media info of 1000 ms for the path, and the create listener captures
        // the MediaPlayer that Utils builds so its state can be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tmp/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        u("startPlaying", "/tmp/a.mp3");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        // systemExit is expected to kill the app's own process, which ShadowProcess records.
        u("systemExit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void printsOnBondedBluetoothPrinter() throws Exception {
        // A bonded device named Impressora is set up on the static btAdapter of Utils, and it
        // offers the well-known Serial Port Profile UUID.
        BluetoothAdapter adapter = (BluetoothAdapter) field(null, "btAdapter");
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Impressora");
        shadowOf(printer).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        // connectBT looks up the device by name among the bonded ones. The socket it opens is read
        // back from the btSocket field of app.bridge.utils.
        u("connectBT", "Impressora");
        BluetoothSocket socket = (BluetoothSocket) field(app.bridge.utils, "btSocket");
        assertTrue(socket.isConnected());
        u("printTextBT", "Impressora", "Ola mundo");
        // The printed bytes come out of the shadow socket's output sink; the 9 bytes of "Ola
        // mundo" fit in the 64-byte buffer.
        byte[] printed = new byte[64];
        assertEquals("Ola mundo", new String(printed, 0, shadowOf(socket).getOutputStreamSink().read(printed)));
        u("disconnectBt");
        assertFalse(socket.isConnected());
        // Printing after disconnectBt fails. The failure reaches handleException as the message
        // "socket closed" together with the class name and the action name.
        u("printTextBT", "Impressora", "Ola");
        assertEquals(ret("{00000000-0000-0000-0000-000000000000}", "handleException",
                "[\"socket closed\",\"Utils\",\"printTextBT\"]"), lastUrl());
        // A name that is not among the bonded devices is reported by name in the last loaded
        // script.
        u("connectBT", "Outra");
        assertTrue(lastUrl().contains("Dispositivo não pareado: Outra"));
    }

    @Test
    public void keptRunningNotification() throws Exception {
        // With ManterEmExecucao set to true, stopping the activity posts a notification under
        // Utils.NOTIFICATION_ID. The intent of its first action is kept for the exit step at the
        // end.
        app.properties.setProperty("ManterEmExecucao", "true");
        controller.pause().stop();
        Notification n = shadowOf(nm()).getNotification(Utils.NOTIFICATION_ID);
        Intent exit = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Bringing the activity back to the front removes that notification.
        controller.restart().resume();
        assertNull(shadowOf(nm()).getNotification(Utils.NOTIFICATION_ID));

        controller.pause().stop();
        // Removing the task through CloseNotification, called here with a null intent, also
        // removes the notification.
        Robolectric.buildService(CloseNotification.class).create().get().onTaskRemoved(null);
        assertNull(shadowOf(nm()).getNotification(Utils.NOTIFICATION_ID));

        // Delivering the saved exit intent to UtilsBroadcastReceiver kills the process.
        new UtilsBroadcastReceiver().onReceive(activity, exit);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
