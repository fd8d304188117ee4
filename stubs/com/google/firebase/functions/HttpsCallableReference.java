// Stand-in for Firebase's HttpsCallableReference: POSTs {"data": …} as JSON to the function's URL on
// a background thread; the Task gets the reply's "result", or fails on an "error" reply or a failed
// request.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String url;

    HttpsCallableReference(String url) {
        this.url = url;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        Thread request = new Thread(new Runnable() {
            public void run() {
                try {
                    source.setResult(new HttpsCallableResult(post(data)));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        request.setDaemon(true);
        request.start();
        return source.getTask();
    }

    /**
     * No Authorization header is sent, so the function sees no signed-in user, unlike Firebase's
     * client, which sends the current user's ID token.
     */
    private Object post(Object data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(70000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("data", JSONObject.wrap(data)).toString().getBytes("UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject reply;
            try {
                reply = new JSONObject(text);
            } catch (JSONException e) {
                reply = new JSONObject();
            }
            Object error = reply.opt("error");
            // Failures surface as plain Exceptions or IOExceptions, not as a
            // FirebaseFunctionsException with an error code, as Firebase's client gives them.
            if (error instanceof JSONObject) throw new Exception(((JSONObject) error).optString("message", error.toString()));
            if (error != null) throw new Exception(error.toString());
            if (status != HttpURLConnection.HTTP_OK || !reply.has("result"))
                throw new IOException("HTTP " + status + " from " + url + ": " + text);
            return decode(reply.get("result"));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    // JSON objects become Maps and arrays Lists, as the real client hands them over.
    private static Object decode(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(decode(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
