/*
 * Runs one callable cloud function for each call action and answers null at once. The outcome
 * reaches the page later, from the completion listener.
 */
package com.runner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge to callable cloud functions. call: formGuid, successRule, successParams, errorRule,
 * errorParams, functionName, data; the function's result goes to successParams[0] and the success
 * rule, or the error message to errorParams[0] and the error rule, through app.aSyncReturn.
 */
public class FunctionsUtils {

    public String execute(String action, JSONArray args) throws Exception {
        if (action.equals("call")) {
            // args.opt(6) lets the data be absent, in which case the function is called with null.
            // The first six args must be present, or get throws JSONException.
            call(args.get(0).toString(), args.get(1).toString(), (JSONArray) args.get(2),
                    args.get(3).toString(), (JSONArray) args.get(4), args.get(5).toString(), args.opt(6));
        }
        return null;
    }

    private void call(final String formGuid, final String successRule, final JSONArray successParams,
                      final String errorRule, final JSONArray errorParams, String functionName, Object data) {
        FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                // JSONObject.wrap turns the result's maps and lists into JSON
                                // objects and arrays and keeps plain values, so a returned map
                                // {n=1} becomes {"n":1}. It replaces slot 0 of successParams.
                                successParams.put(0, JSONObject.wrap(task.getResult().getData()));
                                app.aSyncReturn(app.getJSONTargetReturn(formGuid, successRule, successParams));
                            } else {
                                // The exception's message replaces slot 0 of errorParams before
                                // the error rule is called.
                                errorParams.put(0, task.getException().getMessage());
                                app.aSyncReturn(app.getJSONTargetReturn(formGuid, errorRule, errorParams));
                            }
                        } catch (JSONException e) {
                            // If building the answer fails, neither rule reaches the page.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
