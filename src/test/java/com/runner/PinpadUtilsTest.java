/*
 * Tests PinpadUtils against a fake pinpad: a loopback ServerSocket whose daemon thread serves one
 * connection at a time. A message is a run of CRLF lines ending with a "999-999" line. The server
 * echoes each message, adds a result message after a CRT, and hangs up after a FIM. The bridge
 * answers "1" or "0" for connection calls and joins message lines with '|'. awaitingResponse later
 * delivers the next message, or a failure, to the page as javascript:eval of the given rule.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PinpadUtilsTest extends AppTest {
    private ServerSocket pinpad;

    /** A pinpad on loopback: echoes each message; a sale ("CRT") is followed by its result message, an end ("FIM") by hanging up. */
    @Before
    public void startPinpad() throws IOException {
        // A backlog of 5 lets reconnect attempts queue. The 20-second timeouts end a blocked
        // accept or read, so the thread can't hang forever.
        pinpad = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        pinpad.setSoTimeout(20000);
        Thread t = new Thread(() -> {
            try {
                // Loops over connections until stopPinpad closes pinpad; accept then throws and
                // the thread ends.
                while (true) try (Socket s = pinpad.accept()) {
                    s.setSoTimeout(20000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    Writer out = new OutputStreamWriter(s.getOutputStream());
                    String msg = "";
                    for (String l; (l = in.readLine()) != null; ) {
                        msg += l + "\r\n";
                        if (l.contains("999-999")) {
                            out.write(msg + (msg.contains("CRT") ? "030-000 = APROVADA\r\n999-999 = 0\r\n" : ""));
                            out.flush();
                            // Breaking out closes the socket, which is the hang-up the client sees
                            // after a FIM.
                            if (msg.contains("FIM")) break;
                            msg = "";
                        }
                    }
                }
            } catch (IOException e) {
            }
        });
        // Daemon, so a thread still blocked in accept never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopPinpad() throws IOException {
        pinpad.close();
    }

    private String port() {
        return String.valueOf(pinpad.getLocalPort());
    }

    @Test
    public void talksTheLineProtocolAndRunsTheAwaitedAnswer() throws Exception {
        assertEquals("1", exec("PinpadUtils", "connection", "127.0.0.1", port()));
        assertEquals("1", exec("PinpadUtils", "verifyConnection"));
        assertEquals("000-000 = CRT|999-999 = 0", exec("PinpadUtils", "sendMessage", "000-000 = CRT\r\n999-999 = 0"));
        assertEquals("NO_RESULT", exec("PinpadUtils", "awaitingResponse", "onOk", "onErr"));
        assertEquals("javascript:eval(\"onOk\").apply(window, ['030-000 = APROVADA|999-999 = 0'])", lastUrl());
        assertEquals("1", exec("PinpadUtils", "disConnect"));
    }

    @Test
    public void connectsAnewAfterAFailureDisconnectOrHangUp() throws Exception {
        ServerSocket off = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Closing the socket right away leaves a port with nothing listening, so the connection
        // fails with "0".
        off.close();
        assertEquals("0", exec("PinpadUtils", "connection", "127.0.0.1", String.valueOf(off.getLocalPort())));
        Field socket = PinpadUtils.class.getDeclaredField("clientSocket");
        socket.setAccessible(true);
        // Read through reflection: a failed connect leaves the client socket closed.
        assertTrue(((Socket) socket.get(app.bridge.pUtils)).isClosed());
        ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // This server accepts and closes at once, and a connection that is dropped that way also
        // answers "0".
        new Thread(() -> { try { mute.accept().close(); } catch (IOException e) { } }).start();
        assertEquals("0", exec("PinpadUtils", "connection", "127.0.0.1", String.valueOf(mute.getLocalPort())));
        mute.close();
        assertEquals("1", exec("PinpadUtils", "connection", "127.0.0.1", port()));
        assertEquals("1", exec("PinpadUtils", "disConnect"));
        exec("PinpadUtils", "awaitingResponse", "onOk", "onErr");
        // After disConnect, awaitingResponse runs the error rule with no arguments.
        assertEquals("javascript:eval(\"onErr\")", lastUrl());
        assertEquals("1", exec("PinpadUtils", "connection", "127.0.0.1", port()));
        assertEquals("000-000 = FIM|999-999 = 0", exec("PinpadUtils", "sendMessage", "000-000 = FIM\r\n999-999 = 0"));
        exec("PinpadUtils", "awaitingResponse", "onOk", "onHangUp");
        // The FIM hang-up runs the error rule; a new connection afterwards still succeeds.
        assertEquals("javascript:eval(\"onHangUp\")", lastUrl());
        assertEquals("1", exec("PinpadUtils", "connection", "127.0.0.1", port()));
    }
}
