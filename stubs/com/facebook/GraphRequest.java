// Stand-in for Facebook's GraphRequest: the "me" request, answered from the login's token with the
// asked fields this stand-in knows (id, name, and email when granted), on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The answer is built locally from the token's fields, whereas the real SDK sends the request
     * over the network to the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split(","));
                JSONObject me = new JSONObject();
                try {
                    if (fields.contains("id")) me.put("id", token.userId);
                    if (fields.contains("name")) me.put("name", token.accountName);
                    if (fields.contains("email") && token.permissions.contains("email") && token.accountName.contains("@")) {
                        me.put("email", token.accountName);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(me.toString()));
            }
        });
    }
}
