/*
 * Runs NetworkUtils bridge actions against local servers. An HttpServer on a free loopback port is
 * started before each test and stopped after it. Single raw sockets cover the cases HttpServer
 * can't. The handler stores the last request's headers and body in got and body, so a test can
 * check what the client sent once exec returns, or once await sees an asynchronous rule. file
 * holds the bytes "IMG" and serves as upload content. Asynchronous actions are checked by polling
 * lastUrl for the rule name.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class NetworkUtilsTest extends AppTest {
    private HttpServer server;
    private String url;
    private File file;
    /**
     * Volatile because the handler writes these on HttpServer's thread while the test thread reads
     * them.
     */
    private static volatile Headers got;
    private static volatile String body;

    /** Answers "ok:" + the request body (bytes at /bin, the status a numeric path names, /slow after 1 s). */
    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            got = ex.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so the echoed body returns byte for byte.
            body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
            byte[] out = path.equals("/bin") ? new byte[] {1, -2} : ("ok:" + body).getBytes("ISO-8859-1");
            if (path.equals("/bin")) ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // A purely numeric path sets the status, so "/500" gives 500 and "/204" gives 204; any
            // other path gives 200.
            int code = path.matches("/\\d+") ? Integer.parseInt(path.substring(1)) : 200;
            try { if (path.equals("/slow")) Thread.sleep(1000); } catch (InterruptedException e) { }
            // A length of -1 tells HttpServer that no body follows, which a 204 needs; the write
            // is then skipped too.
            ex.sendResponseHeaders(code, code == 204 ? -1 : out.length);
            if (code != 204) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        file = new File(activity.getCacheDir(), "a.txt");
        Files.write(file.toPath(), "IMG".getBytes());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String await(String funName) throws InterruptedException {
        // Checks up to 100 times at 100 ms intervals, about 10 s in all; String.valueOf turns a
        // null URL into "null" rather than throwing. Returns the last URL even on timeout, so
        // callers assert on its contents.
        for (int i = 0; i < 100 && !String.valueOf(lastUrl()).contains("\"funName\":\"" + funName + "\""); i++) Thread.sleep(100);
        return lastUrl();
    }

    @Test
    public void postDataGetsTextOrBytesAndPostsText() throws Exception {
        // A GET sends each key of the JSON as a request header and returns the text body.
        assertEquals("ok:", exec("NetworkUtils", "postData", url + "/t", "GET", new JSONObject("{\"X-A\":\"1\"}"), null));
        assertEquals("1", got.getFirst("X-A"));
        // An octet-stream answer comes back as a JSON array of signed bytes.
        assertEquals("[1,-2]", exec("NetworkUtils", "postData", url + "/bin", "GET", null, null));
        assertEquals("ok:hello", exec("NetworkUtils", "postData", url, "POST", null, "hello"));
        // A POST with a null body sends an empty body, so only "ok:" returns.
        assertEquals("ok:", exec("NetworkUtils", "postData", url, "POST", null, null));
    }

    /** One raw HTTP answer echoing the body, as HttpServer would respell "Set-Cookie" as "Set-cookie". */
    private String cookieServer() throws Exception {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 10 s if no client connects, which ends the thread;
        // try-with-resources closes both sockets.
        ss.setSoTimeout(10000);
        new Thread(() -> {
            try (ServerSocket closing = ss; Socket s = ss.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                int len = 0;
                for (String l; !(l = in.readLine()).isEmpty(); )
                    if (l.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(l.substring(15).trim());
                char[] b = new char[len];
                // A single read may return fewer chars than asked, so it loops until len have
                // arrived.
                for (int n = 0; n < len; ) n += in.read(b, n, len - n);
                String out = "ok:" + new String(b);
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: s=1\r\nContent-Length: " + out.length()
                        + "\r\nConnection: close\r\n\r\n" + out).getBytes());
            } catch (Exception e) {
            }
        }).start();
        return "http://127.0.0.1:" + ss.getLocalPort();
    }

    @Test
    public void sendPostKeepsTheCookieThatSendImageInBodySends() throws Exception {
        // SENDPOST form-encodes the JSON fields, so "b c" is sent as "b+c".
        assertEquals("ok:a=b+c", exec("NetworkUtils", "postData", cookieServer(), "SENDPOST", null, new JSONObject("{\"a\":\"b c\"}"), null));
        assertEquals("ok:IMG\r", exec("NetworkUtils", "sendImageInBody", url, "file://" + file));
        // The cookie received in the SENDPOST answer is sent along by a later sendImageInBody to a
        // different server.
        assertEquals("s=1", got.getFirst("Cookie"));
        // Even a 500 answer gives back its body.
        assertEquals("ok:IMG\r", exec("NetworkUtils", "sendImageInBody", url + "/500", "file://" + file));
    }

    @Test
    public void sendPostLeavesTheSharedClientToOtherCalls() throws Exception {
        exec("NetworkUtils", "postData", url, "SENDPOST", null, new JSONObject("{\"a\":\"b\"}"), null);
        exec("NetworkUtils", "postFileAsync", url + "/slow", new JSONObject(), new JSONObject(),
                "form1", "onOk", new JSONArray("[\"\"]"), "onFail", new JSONArray());
        // Lets postFileAsync reach the slow handler, so that sendSoapMessage runs while the
        // earlier calls are still in flight.
        Thread.sleep(300);
        assertEquals("ok:<e/>", exec("NetworkUtils", "sendSoapMessage", url, "", "<e/>", "UTF-8"));
        await("onOk");
    }

    @Test
    public void uploadsFieldsAndFilesSkippingMissingOnes() throws Exception {
        // g names a missing file; it is left out of the multipart form rather than failing the
        // upload.
        JSONObject files = new JSONObject().put("f", "file://" + file).put("g", "file:///nowhere/x.txt");
        String answer = exec("NetworkUtils", "postData", url, "POST", null, new JSONObject("{\"k\":\"v\"}"), files);
        assertTrue(answer.contains("name=\"k\"") && answer.contains("name=\"f\"; filename=\"a.txt\""));
        assertTrue(answer.contains("IMG") && !answer.contains("name=\"g\""));

        exec("NetworkUtils", "postFileAsync", url, new JSONObject(), new JSONObject().put("f", "file://" + file),
                "form1", "onOk", new JSONArray("[\"\"]"), "onFail", new JSONArray());
        assertTrue(await("onOk").contains("\"winTarget\":\"form1\""));
        assertTrue(lastUrl().contains("IMG"));

        int dead;
        // Binding and then closing a socket yields a port with no listener, so a connection to it
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        JSONObject none = new JSONObject();
        exec("NetworkUtils", "postFileAsync", url + "/204", none, none, "form1", "onOk", new JSONArray("[\"\"]"), "noBody", new JSONArray());
        // An empty 204 answer and a refused connection both run the fail rule of postFileAsync.
        assertTrue(await("noBody").contains("\"noBody\""));
        exec("NetworkUtils", "postFileAsync", "http://127.0.0.1:" + dead, none, none, "form1", "onOk", new JSONArray("[\"\"]"), "noServer", new JSONArray());
        assertTrue(await("noServer").contains("\"noServer\""));
    }

    @Test
    public void postDataHttpsAnswersTheFirstLineOrTheHttpError() throws Exception {
        // postDataHttps sends the given content type and answers the response body; a status of
        // 500 gives the error text instead.
        assertEquals("ok:x=1", exec("NetworkUtils", "postDataHttps", url, "x=1", "text/plain"));
        assertEquals("text/plain", got.getFirst("Content-Type"));
        assertEquals("Failed : HTTP error code : 500", exec("NetworkUtils", "postDataHttps", url + "/500", "x", "text/plain"));
    }

    @Test
    public void soapMessagesSendTheActionOrBasicAuth() throws Exception {
        // sendSoapMessage puts its action in the SOAPAction header; sendSoapMessage2 instead sends
        // Basic Authorization built from the user and password.
        assertEquals("ok:<e/>", exec("NetworkUtils", "sendSoapMessage", url, "urn:act", "<e/>", "UTF-8"));
        assertEquals("urn:act", got.getFirst("SOAPAction"));
        assertEquals("ok:<e/>", exec("NetworkUtils", "sendSoapMessage2", url, "<e/>", "UTF-8", "u", "p"));
        assertEquals("Basic dTpw", got.getFirst("Authorization"));
    }

    @Test
    public void downloadAsksForStorageThenWritesTheFile() throws Exception {
        String path = new File(activity.getCacheDir(), "d.txt").getPath();
        exec("NetworkUtils", "downloadStart", url + "/d", path);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(path).exists());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(path, exec("NetworkUtils", "downloadStart", url + "/d", path));
        assertEquals("ok:", new String(Files.readAllBytes(new File(path).toPath())));
    }

    private static NetworkInfo wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Without the type name set, networkstatus could not be checked against "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the shadow leaves the name unset
        return wifi;
    }

    @Test
    public void networkStatusNamesTheConnectedNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Unknown connection", exec("NetworkUtils", "networkstatus"));
        shadowOf(cm).setActiveNetworkInfo(wifi());
        assertEquals("WIFI", exec("NetworkUtils", "networkstatus"));
    }

    @Test
    public void sendEmailOpensAChooserForSend() throws Exception {
        exec("NetworkUtils", "sendEmail", "a@b.c", "text", "subject");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("a@b.c", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void isOnlineRunsTheSuccessOrFailRule() throws Exception {
        try (ServerSocket dns = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            app.properties.setProperty("PortaTesteConexao", String.valueOf(dns.getLocalPort()));
            exec("NetworkUtils", "isOnline", "onOn", new JSONArray("[1]"), "onOff", new JSONArray("[2]"));
            assertTrue(await("onOn").contains("\"funArgs\":[1]"));
        }
        exec("NetworkUtils", "isOnline", "onOn", new JSONArray("[1]"), "onOff", new JSONArray("[2]"));
        assertTrue(await("onOff").contains("\"funArgs\":[2]"));
    }

    @Test
    public void connectivityChangeSendsTheStoredRule() throws Exception {
        exec("NetworkUtils", "setRuleOnConnect", "onOn", new JSONArray("[\"p\"]"));
        exec("NetworkUtils", "setRuleOnDisconnect", "onOff", new JSONArray());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(lastUrl().contains("\"funName\":\"onOff\""));
        shadowOf(cm).setActiveNetworkInfo(wifi());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(lastUrl().contains("\"funName\":\"onOn\",\"funArgs\":[\"p\"]"));
    }
}
