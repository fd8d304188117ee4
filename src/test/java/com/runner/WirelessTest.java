/*
 * Runs WirelessUtils actions through exec against a shadowed Bluetooth adapter and checks the
 * adapter state or the intent each action starts. It also checks sharing text and a private file.
 * The file is expected to be shared through a readable content URI without its permissions being
 * changed.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class WirelessTest extends AppTest {
    private String w(String action, Object... args) throws Exception {
        return exec("WirelessUtils", action, args);
    }

    /**
     * Gives the action of the next started activity; if none was started, the call on null throws.
     */
    private String nextAction() {
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void bluetoothStateAndRequests() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Impressora");
        shadow.setBondedDevices(Collections.singleton(device));
        assertEquals("true", w("btExists"));
        // btPairedDevices answers with a JSON object mapping each bonded address to its name.
        assertEquals("{\"00:11:22:33:44:55\":\"Impressora\"}", w("btPairedDevices"));

        shadow.setEnabled(false);
        assertEquals("false", w("btIsActive"));
        // With true, btActivate and btDeactivate switch the adapter directly; with false they
        // start a request intent instead.
        w("btActivate", true);
        assertEquals("true", w("btIsActive"));
        w("btDeactivate", true);
        assertFalse(adapter.isEnabled());
        w("btActivate", false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextAction());
        shadow.setEnabled(true);
        w("btDeactivate", false);
        assertEquals("android.bluetooth.adapter.action.REQUEST_DISABLE", nextAction());
        // btSetup starts the same enable request as btActivate(false), and btDiscoverable starts a
        // discoverable request.
        w("btSetup");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextAction());
        w("btDiscoverable");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, nextAction());
    }

    @Test
    public void sendsTextAndFile() throws Exception {
        w("sendText", "Assunto", "Corpo");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain Assunto Corpo", sent.getAction() + " " + sent.getType()
                + " " + sent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + sent.getStringExtra(Intent.EXTRA_TEXT));

        // The file is made readable by its owner only. sendFile must answer "" and leave those
        // permissions unchanged.
        File file = new File(activity.getFilesDir(), "a.txt");
        Files.write(file.toPath(), "texto".getBytes());
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        assertEquals("", w("sendFile", file.getPath(), "text/plain"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        sent = shadowOf(activity).getNextStartedActivity();
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The flags are masked, so other flags on the intent do not fail the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading through the content resolver confirms that the URI gives back the file's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals("texto", new String(in.readAllBytes()));
        }
        assertEquals(Intent.ACTION_SEND + " text/plain", sent.getAction() + " " + sent.getType());
    }
}
