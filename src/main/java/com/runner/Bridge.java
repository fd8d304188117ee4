/*
 * Exposes one entry point to JavaScript running in a WebView and routes each call by service name
 * to a helper object created when the Bridge is built. The arguments arrive as a JSON array
 * string, are parsed once, and are passed with the action name to the chosen helper's execute. An
 * exception raised while routing or inside a helper is not thrown back to the page. Instead it is
 * reported asynchronously through app.aSyncReturn to a handleException callback, and the call
 * returns null.
 */
package com.runner;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;

public class Bridge
{
    /**
     * Each helper is created once per Bridge and reused for every call routed to it, so any state
     * a helper keeps lasts as long as the Bridge.
     */
    protected Database database = new Database();
    protected FirebaseDatabaseUtils fbUtils = new FirebaseDatabaseUtils();
    protected FunctionsUtils fcUtils = new FunctionsUtils();
    protected NetworkUtils nUtils = new NetworkUtils();
    protected FileUtils fUtils = new FileUtils();
    protected AuthUtils authUtils = new AuthUtils();
    protected PinpadUtils pUtils = new PinpadUtils();
    protected WirelessUtils wUtils = new WirelessUtils();
    protected BarcodeUtils bUtils = new BarcodeUtils();
    protected CameraUtils cUtils = new CameraUtils();
    /**
     * Receives app.contexto as it stands when the Bridge is built, so that context must already be
     * assigned before construction.
     */
    protected LocationUtils lUtils = new LocationUtils(app.contexto);
    protected PushPlugin pushPlugin = new PushPlugin();
    protected Utils utils = new Utils();
    /**
     * Left null when the A920 helper cannot be created; exec checks for null before using it.
     */
    protected A920Utils a920Utils;
    protected GeoFireUtils geoFireUtils = new GeoFireUtils();
    protected AudioUtils auUtils = new AudioUtils();
    protected WazeUtils waUtils = new WazeUtils();
    protected MLUtils mlUtils = new MLUtils();
    protected TrackerUtils tracker = new TrackerUtils();
    /**
     * Stays null below Android M or when its construction fails; exec checks for null before using
     * it.
     */
    private FingerprintUtils fpUtils;

    /**
     * Device-specific helpers are built inside try blocks, so a failure on unsupported hardware
     * only logs and leaves the field null instead of stopping Bridge construction.
     */
    public Bridge()
    {
        try
        {
            a920Utils = new A920Utils();
        }
        catch (Exception e)
        {
            Log.d("A920", "Erro ao inicializar o dispositivo A920 " + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                fpUtils = new FingerprintUtils();
            }
            catch (Exception e)
            {
                Log.d("Fingerprint", "Erro ao realizar a validação biométrica " + e.getMessage());
            }
        }
    }

    /**
     * The annotation makes this callable from page JavaScript. It returns the helper's string
     * result, or null for unknown services, for the App, CameraUtils and MLUtils branches, and
     * whenever an exception is caught. Example: exec("Utils", a, "[\"x\"]") returns
     * utils.execute(a, ["x"]).
     */
    @JavascriptInterface
    public String exec(String service, String action, String argsJson) throws JSONException
    {
        try
        {
            // Malformed argsJson throws a JSONException here, which the catch below reports like
            // any other failure.
            JSONArray args = new JSONArray(argsJson);

            if (service.equals("Database"))
                return database.execute(action, args);
            else if (service.equals("WazeUtils"))
                return waUtils.execute(action, args);
            else if (service.equals("FunctionsUtils"))
                return fcUtils.execute(action, args);
            else if (service.equals("FirebaseDatabaseUtils"))
                return fbUtils.execute(action, args);
            else if (service.equals("AuthUtils"))
                return authUtils.execute(action, args);
            else if (service.equals("NetworkUtils"))
                return nUtils.execute(action, args);
            else if (service.equals("WirelessUtils"))
                return wUtils.execute(action, args);
            else if (service.equals("FileUtils"))
                return fUtils.execute(action, args);
            else if (service.equals("PinpadUtils"))
                return pUtils.execute(action, args);
            else if (service.equals("LocationUtils"))
                return lUtils.execute(action, args);
            else if (service.equals("PushPlugin"))
                return pushPlugin.execute(action, args);
            else if (service.equals("BarcodeUtils"))
                return bUtils.execute(action, args);
            else if (service.equals("App"))
            {
                // exit finishes the current activity and then kills the process; goBack delegates
                // to app; any other action does nothing.
                if (action.equals("exit"))
                {
                    ((Activity) app.contexto).finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else if (action.equals("goBack"))
                    app.goBack();
            }

            else if (service.equals("CameraUtils"))
                cUtils.execute(action, args);
            else if (service.equals("Utils"))
                return utils.execute(action, args);
            else if (service.equals("GeoFireUtils"))
                return geoFireUtils.execute(action, args);
            else if (service.equals("AudioUtils"))
                return auUtils.execute(action, args);
            else if (service.equals("MLUtils"))
            {
                // Without permissions nothing is created and the call returns null.
                if (mlUtils.hasPermissions())
                {
                    // Index 7 must hold a JSON integer, because the cast from Object fails for
                    // other types (for example the string "50"), and that failure goes to the
                    // catch. The value sizes the fragment, which is created before the helper
                    // runs.
                    int percentualAltura = (int) args.get(7);
                    app.fragmentCreator(app.contexto, percentualAltura);
                    mlUtils.execute(action, args);
                }
            }
            else if (service.equals("A920Utils"))
            {
                // Throwing here sends the unsupported-device message to the page's handleException
                // callback, like any helper error.
                if (a920Utils != null)
                    return a920Utils.execute(action, args);
                else
                    throw new Exception("Dispositivo não suportado");
            }
            else if (service.equals("FingerprintUtils"))
            {
                if (fpUtils != null)
                    return fpUtils.execute(action, args);
                else
                    throw new Exception("Erro validação");
            }
            else if (service.equals("Tracking"))
            {
                return tracker.execute(action, args);
            }

        }
        catch (Exception e)
        {
            // The error payload is [message, service, action], built at explicit indexes 0 to 2.
            // getMessage can be null for some exceptions.
            JSONArray err = new JSONArray();
            err.put(0, e.getMessage());
            err.put(1, service);
            err.put(2, action);
            // Delivery goes asynchronously through app.aSyncReturn under a fixed target
            // identifier, so the direct caller sees only the null return.
            app.aSyncReturn(app.getJSONTargetReturn("{00000000-0000-0000-0000-000000000000}", "handleException", err));
        }
        return null;
    }

}
