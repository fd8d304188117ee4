/*
 * Runs FirebaseDatabaseUtils, GeoFireUtils and FunctionsUtils through exec for window F and checks
 * the execFuncOnTarget URL each leaves. A GeoFire watch is followed through enter, moved and exit
 * for one key, while a key outside the radius stays silent. Cloud function calls go to a loopback
 * HttpServer named in the firebase.functions.origin property. Their answer arrives on another
 * thread, so awaitUrl polls until the last URL changes.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Realtime database, GeoFire and cloud functions through the Bridge (issue 7). */
public class FirebaseTest extends AppTest {
    /**
     * Builds the URL expected when rule fun of window F runs with the JSON array args.
     */
    private static String ret(String fun, String args) {
        return "javascript:execFuncOnTarget({\"winTarget\":\"F\",\"funName\":\"" + fun + "\",\"funArgs\":" + args + "})";
    }

    @Test
    public void setValueThenGetValueAnswersTheNodeAsJson() throws Exception {
        exec("FirebaseDatabaseUtils", "setValue", "F", "saved", new JSONArray(), "shop/items/a1",
                new JSONObject("{\"name\":\"pen\",\"tags\":[\"blue\"],\"size\":{\"cm\":14}}"));
        assertEquals(ret("saved", "[true]"), lastUrl());
        exec("FirebaseDatabaseUtils", "getValue", "F", "got", new JSONArray(), "shop/items");
        // "javascript:execFuncOnTarget(" is 28 characters, so the substring is the call's JSON
        // object.
        JSONObject a1 = new JSONObject(lastUrl().substring(28, lastUrl().length() - 1))
                .getJSONArray("funArgs").getJSONObject(0).getJSONObject("a1");
        assertEquals("pen|blue|14", a1.get("name") + "|" + a1.getJSONArray("tags").get(0) + "|" + a1.getJSONObject("size").get("cm"));
        exec("FirebaseDatabaseUtils", "getValue", "F", "got", new JSONArray(), "shop/items/a1/name");
        // A leaf answers an object keyed by its last path segment, and a missing node answers an
        // empty object.
        assertEquals(ret("got", "[{\"name\":\"pen\"}]"), lastUrl());
        exec("FirebaseDatabaseUtils", "getValue", "F", "got", new JSONArray(), "shop/none");
        assertEquals(ret("got", "[{}]"), lastUrl());
    }

    @Test
    public void watchTellsEnterMovedAndExitWithinTheRadiusOnly() throws Exception {
        exec("GeoFireUtils", "setPosition", "F", "placed", new JSONArray(), "fleet", "car1", -23.55, -46.63);
        assertEquals(ret("placed", "[true]"), lastUrl());
        // car1 at -46.63 lies within radius 5 of the centre at -46.64, so the watch reports enter
        // at once with its l location and key.
        exec("GeoFireUtils", "watch", "F", "seen", new JSONArray(), "fleet", -23.55, -46.64, 5);
        String entered = ret("seen", "[\"enter\",{\"l\":[-23.55,-46.63]},\"car1\"]");
        assertEquals(entered, lastUrl());
        // The rio point is outside the radius, so no event is sent and the last URL stays
        // unchanged.
        exec("GeoFireUtils", "setPosition", "F", "", new JSONArray(), "fleet", "rio", -22.9, -43.2);
        assertEquals(entered, lastUrl());
        exec("GeoFireUtils", "setPosition", "F", "", new JSONArray(), "fleet", "car1", -23.56, -46.64);
        assertEquals(ret("seen", "[\"moved\",{\"l\":[-23.56,-46.64]},\"car1\"]"), lastUrl());
        // Moving car1 to the rio point takes it out of the radius, which reports exit with an
        // empty object.
        exec("GeoFireUtils", "setPosition", "F", "", new JSONArray(), "fleet", "car1", -22.9, -43.2);
        assertEquals(ret("seen", "[\"exit\",{},\"car1\"]"), lastUrl());
        // After a second watch and stopWatching, car1 moving back inside reports nothing, so
        // neither watch is still active.
        exec("GeoFireUtils", "watch", "F", "seen2", new JSONArray(), "elsewhere", 0, 0, 1);
        exec("GeoFireUtils", "stopWatching");
        exec("GeoFireUtils", "setPosition", "F", "", new JSONArray(), "fleet", "car1", -23.55, -46.64);
        assertEquals(ret("seen", "[\"exit\",{},\"car1\"]"), lastUrl());
    }

    @Test
    public void callSendsTheFunctionsResultOrItsError() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", FirebaseTest::answer);
        server.start();
        // Setting this property points the calls at the local server, as the answers show. finally
        // clears it and stops the server even when an assertion fails.
        System.setProperty("firebase.functions.origin", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            exec("FunctionsUtils", "call", "F", "ok", new JSONArray(), "bad", new JSONArray(), "add", new JSONObject("{\"a\":2,\"b\":3}"));
            // awaitUrl is given the URL in place before the answer, so it waits for that to
            // change.
            assertEquals(ret("ok", "[{\"sum\":5}]"), awaitUrl("file:///android_asset/www/index.html"));
            exec("FunctionsUtils", "call", "F", "ok", new JSONArray(), "bad", new JSONArray(), "nope", new JSONObject());
            assertEquals(ret("bad", "[\"no function nope\"]"), awaitUrl(ret("ok", "[{\"sum\":5}]")));
        } finally {
            System.clearProperty("firebase.functions.origin");
            server.stop(0);
        }
    }

    private String awaitUrl(String before) throws InterruptedException {
        // Up to 500 waits of 10 ms, about five seconds, after which the last URL is returned as it
        // stands for the assertion to check.
        for (int i = 0; i < 500 && before.equals(lastUrl()); i++) Thread.sleep(10);
        return lastUrl();
    }

    // A callable function on loopback: "add" sums data.a and data.b, any other name is an error.
    private static void answer(HttpExchange call) throws IOException {
        // The function name is the request path without its leading slash.
        String name = call.getRequestURI().getPath().substring(1), reply;
        try {
            JSONObject data = new JSONObject(new String(call.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
            // "add" wraps the sum in result; any other name answers an error whose message alone
            // reaches the error rule.
            reply = name.equals("add") ? "{\"result\":{\"sum\":" + (data.getInt("a") + data.getInt("b")) + "}}"
                    : "{\"error\":{\"status\":\"NOT_FOUND\",\"message\":\"no function " + name + "\"}}";
        } catch (JSONException e) {
            // A body that is not JSON, or has no data object, answers an error with the parser's
            // message.
            reply = "{\"error\":{\"message\":\"" + e.getMessage() + "\"}}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        // Unknown names get status 404.
        call.sendResponseHeaders(name.equals("add") ? 200 : 404, body.length);
        call.getResponseBody().write(body);
        call.close();
    }
}
