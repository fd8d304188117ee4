/*
 * Connects bridge calls to GeoFire: execute takes an action name and a JSONArray of arguments, and
 * either writes a key's coordinates under a database path or starts or stops a radius query.
 * Results come back later through app.aSyncReturn. Each reply is addressed by a form id and
 * command name taken from the arguments. Database and query errors go to handleException on a
 * fixed target. watch and stopMonitoring share the geoQuery field, so only the query from the
 * latest watch can be stopped.
 */
package com.runner;

import android.app.Activity;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFireUtils extends Activity {

    /**
     * Replaced on each setPosition call and used only for that location write.
     */
    private DatabaseReference mDatabase;
    private DatabaseReference watchDatabase;
    private GeoFire geoFire;
    /**
     * Holds the query from the latest watch; stopMonitoring detaches its listeners but keeps the
     * reference.
     */
    private GeoQuery geoQuery;

    /**
     * Argument positions depend on the action. setPosition reads path, key, latitude and longitude
     * from indexes 3 to 6 and keeps the whole array for the completion reply. watch reads form id,
     * command, command parameters, path, latitude, longitude and radius from indexes 0 to 6.
     * Unknown actions do nothing, and the return is always null.
     */
    public String execute(String action, final JSONArray args) throws Exception {
        switch (action){
            case "setPosition":
                setPosition(
                        args,
                        args.get(3).toString(),
                        args.get(4).toString(),
                        Double.parseDouble(args.get(5).toString()),
                        Double.parseDouble(args.get(6).toString())
                );
                break;
            case "watch":
                watch(
                        args.get(0).toString(),
                        args.get(1).toString(),
                        (JSONArray) args.get(2),
                        args.get(3).toString(),
                        Double.parseDouble(args.get(4).toString()),
                        Double.parseDouble(args.get(5).toString()),
                        Double.parseDouble(args.get(6).toString())
                );
                break;
            case "stopWatching":
                stopMonitoring();
                break;
        }
        return null;
    }

    private  void stopMonitoring() {
        if(geoQuery!=null){
            geoQuery.removeAllListeners();
        }
    }

    // args: formGuid, cmd e cmdParams são lidos apenas quando a gravação termina
    private void setPosition(final JSONArray args, final String path, String Key, double lat, double lon) throws Exception {
        this.mDatabase = FirebaseDatabase.getInstance().getReference(path);
        // Each call builds a new GeoFire on the given path, so one instance can write positions
        // under different paths.
        geoFire = new GeoFire(this.mDatabase);
        geoFire.setLocation(Key, new GeoLocation(lat, lon), new GeoFire.CompletionListener() {
            @Override
            public void onComplete(String s, DatabaseError error) throws Exception {
                if (error!=null){
                    // The completion callback runs after setPosition has returned, so the failure
                    // is sent as the Bridge sends a failed call: handleException.
                    JSONArray err = new JSONArray();
                    err.put(0, error.getMessage());
                    err.put(1, "GeoFireUtils");
                    err.put(2, "setPosition");
                    app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000000}", "handleException", err));
                }
                else {
                    try {
                        String cmd = args.get(1).toString();
                        // The double negation reduces to cmd being "null" or "": then a successful
                        // write sends no reply. Any other name, e.g. "onSaved", is called on form
                        // args[0].
                        if (!(!cmd.equals("null") && !cmd.equals(""))) {
                            return;
                        }

                        JSONArray cmdParamsRet = (JSONArray) args.get(2);
                        // Slot 0 of the caller's parameter array becomes true and later slots are
                        // kept, e.g. ["x", 5] becomes [true, 5].
                        cmdParamsRet.put(0, true);
                        app.aSyncReturn(app.getJSONTargetReturn(args.get(0).toString(), cmd, cmdParamsRet));
                    } catch (JSONException e) {
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * Each call detaches the previous query's listeners before replacing geoQuery and
     * watchDatabase, so stopMonitoring reaches the one watch that runs.
     */
    private void watch(final String formGuid, final String cmd, final JSONArray cmdParams, final String path, final Double lat, final Double lon, Double radius) throws JSONException {
        stopMonitoring();

        this.watchDatabase = FirebaseDatabase.getInstance().getReference(path);
        // GeoFire radius is in kilometres, so radius 0.5 watches keys within 500 m of (lat, lon).
        geoQuery = new GeoFire(this.watchDatabase).queryAtLocation(new GeoLocation(lat, lon), radius);

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(DataSnapshot snapshot, String GeoKey, GeoLocation location) {
                runEvent("enter",snapshot, GeoKey);
            }

            @Override
            public void onKeyExited(String GeoKey) {
                // Exits carry no snapshot, so slot 1 of the reply is an empty object.
                runEvent("exit",null, GeoKey);
            }

            @Override
            public void onKeyMoved(DataSnapshot snapshot, String GeoKey, GeoLocation location) {
                runEvent("moved", snapshot, GeoKey);
            }

            @Override
            public void onGeoQueryReady() {
                // Readiness is only logged; the caller gets no reply after the initial load.
                Log.d("GeoFire", "Inicializado");
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                System.err.println("There was an error with this query: " + error);
                try {
                    JSONArray err = new JSONArray();
                    err.put(0, error.getMessage());
                    err.put(1, "GeoFireUtils");
                    err.put(2, "watch");
                    app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000000}", "handleException", err));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Builds the reply for every key event: slot 0 the event name, slot 1 the key's data
            // as a JSONObject, slot 2 the key.
            private void runEvent(String evt, DataSnapshot snapshot, String GeoKey){
                try {
                    JSONObject RetObj = new JSONObject();
                    if (snapshot!=null) {
                        // É MAP?
                        if(snapshot.getValue() instanceof HashMap){
                            // Firebase returns object nodes as a HashMap, which is converted here;
                            // a plain value such as 42 under key "score" falls to the last branch
                            // and becomes {"score":42}.
                            RetObj = FirebaseDatabaseUtils.mapToJson((Map)snapshot.getValue());
                        }
                        // É um Json?
                        else if(snapshot.getValue() instanceof JSONObject){
                            RetObj = (JSONObject)snapshot.getValue();
                        }
                        // Outro valor
                        else {
                            RetObj.put(snapshot.getKey(), snapshot.getValue());
                        }
                    }
                    // This is the array passed to watch, not a copy, so each event overwrites
                    // slots 0 to 2 and keeps later elements: ["a","b","c","extra"] becomes
                    // ["enter",{...},"k1","extra"].
                    JSONArray cmdParamsRet = cmdParams;
                    cmdParamsRet.put(0, evt);
                    cmdParamsRet.put(1, RetObj);
                    cmdParamsRet.put(2, GeoKey);
                    app.aSyncReturn(app.getJSONTargetReturn(formGuid, cmd, cmdParamsRet));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
