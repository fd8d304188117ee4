package com.runner;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge to the realtime database with the conventions of GeoFireUtils: args are formGuid, cmd,
 * cmdParams, path (and the value for setValue); the answer is put at cmdParams[0] and sent to the
 * form through app.aSyncReturn.
 */
public class FirebaseDatabaseUtils {

    public String execute(String action, final JSONArray args) throws Exception {
        // Unknown actions do nothing. The answer always arrives later through answer, never as the
        // return value.
        switch (action) {
            case "setValue":
                // args[4] is the value to write and may be any kind of JSON.
                setValue(args.get(0).toString(), args.get(1).toString(), (JSONArray) args.get(2), args.get(3).toString(), args.get(4));
                break;
            case "getValue":
                getValue(args.get(0).toString(), args.get(1).toString(), (JSONArray) args.get(2), args.get(3).toString());
                break;
        }
        return null;
    }

    // value: a JSON object, array or plain value; answers true once written.
    private void setValue(final String formGuid, final String cmd, final JSONArray cmdParams, String path, Object value) throws JSONException {
        FirebaseDatabase.getInstance().getReference(path).setValue(fromJson(value), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // A failed write is only logged, and the form gets no answer.
                if (error != null) {
                    Log.e("FirebaseDatabase", "setValue: " + error.getMessage());
                    return;
                }
                answer(formGuid, cmd, cmdParams, true);
            }
        });
    }

    // Answers the node as JSON; a plain value comes as {key: value}, nothing as {}.
    private void getValue(final String formGuid, final String cmd, final JSONArray cmdParams, String path) {
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    Object value = snapshot.getValue();
                    // A node "count" holding 3 answers {"count":3}. An absent node, whose value is
                    // null, answers {}.
                    JSONObject node = value instanceof Map ? mapToJson((Map) value) : new JSONObject();
                    if (value != null && !(value instanceof Map)) node.put(snapshot.getKey(), JSONObject.wrap(value));
                    answer(formGuid, cmd, cmdParams, node);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read is only logged, and no answer is sent.
                Log.e("FirebaseDatabase", "getValue: " + error.getMessage());
            }
        });
    }

    private static void answer(String formGuid, String cmd, JSONArray cmdParams, Object result) {
        try {
            // This replaces cmdParams[0], and the same array goes back with the form guid and cmd.
            cmdParams.put(0, result);
            app.aSyncReturn(app.getJSONTargetReturn(formGuid, cmd, cmdParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A node read from the database as JSON: nested maps and lists become JSON objects and arrays.
     */
    public static JSONObject mapToJson(Map map) {
        return new JSONObject(map);
    }

    // JSON from the page as the database takes it: objects become maps, arrays lists.
    private static Object fromJson(Object json) throws JSONException {
        // The conversion is recursive, so nested values convert too: {"a":[1,{"b":2}]} becomes map
        // a → list [1, map b → 2].
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null, which the database takes as removing the node.
        // Strings, numbers and booleans pass as they are.
        return json == JSONObject.NULL ? null : json;
    }
}
