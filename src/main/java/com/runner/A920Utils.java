/*
 * Bridges action calls from the web layer to PAX terminal hardware: the card reader light, chip
 * and magnetic-stripe card reads, and text or QR printing. A read stores the callback names and
 * parameter arrays, then starts a background reader thread. The Handler built in the constructor
 * later answers through app.aSyncReturn. After any message, the handler tears down both reader
 * threads. The constructor must run before execute, because it sets the static iDal and handler.
 */
package com.runner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pax.dal.IDAL;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.IccDevException;
import com.pax.neptunelite.api.DALProxyClient;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A920Utils {
    /**
     * Static, so every construction replaces it for all instances.
     */
    public static IDAL iDal = null;
    public static final long limitTime = 10000;

    private String onSuccess, onError;
    private JSONArray onSuccessParams, onErrorParams;
    private boolean isLightOn = false;
    private String winTarget;

    /**
     * Static, so at most one reader thread of each kind exists across all instances.
     */
    private static IccReadThread iccReadThread;
    private static MagReadThread magReadThread;

    public static Handler handler;

    //Inicia DAL
    public A920Utils() throws Exception {
        // getDal throws if the provider service or DAL loading fails, so construction fails as a
        // whole.
        iDal = DALProxyClient.getInstance().getDal(app.contexto);
        // The no-argument Handler binds to the looper of the constructing thread. That thread must
        // have one, and messages are handled on it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 0 sends msg.obj as text to the error callback, 1 sends it as text
                // to the success callback, and 2 parses it as track data first.
                switch (msg.what) {
                    case 0:
                        callFlow(msg.obj.toString(), onError, onErrorParams);
                        break;
                    case 1:
                        callFlow(msg.obj.toString(), onSuccess, onSuccessParams);
                        break;
                    case 2:
                        try {
                            // Any RuntimeException from parsing, such as a short field or a
                            // missing '^', sends a fixed "card not read" message to the error
                            // callback instead.
                            callFlow(buildJSON(msg.obj.toString()), onSuccess, onSuccessParams);
                        } catch (RuntimeException e) {
                            callFlow("Cartão não lido.", onError, onErrorParams);
                        }
                        break;
                    default:
                        break;
                }

                // Runs after every message, including unknown codes, so the next read request
                // starts fresh threads.
                destroyMag();
                destroyIcc();
            }
        };
    }

    /**
     * Expects track 1 data (as read, without the '%' sentinel) before the first ';' in the form
     * B<16-digit PAN>^NAME^YYMM... For example, B1234567890123456^DOE/J^2512 gives num
     * 1234567890123456 and val 12/25. Shorter fields throw StringIndexOutOfBoundsException, and a
     * missing '^' throws NoSuchElementException; the handler answers those with the error.
     */
    private JSONObject buildJSON(String track) {
        List<String> arr = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(track, ";");
        // Only arr.get(0), the text before the first ';', is used below. An empty track leaves arr
        // empty, so get(0) throws IndexOutOfBoundsException, which the handler also catches.
        for(int i = 0; i < st.countTokens(); i++){
            arr.add(st.nextToken());
        }

        st = new StringTokenizer(arr.get(0), "^");

        // Characters 1 to 16 drop the format code and keep exactly 16 digits. Shorter or longer
        // PANs break or truncate.
        String pan = st.nextToken().substring(1, 17);
        String nome = st.nextToken();
        String data = st.nextToken().substring(0, 4);
        // The track stores the date as YYMM; the output is MM/YY.
        String ano = data.substring(0, 2);
        String mes = data.substring(2, 4);
        String vencimento = mes + "/" + ano;

        JSONObject ret = new JSONObject();
        try {
            ret.put("num", pan);
            ret.put("name", nome);
            ret.put("val", vencimento);
        } catch(Exception e){
            Log.e("JSON", "Erro JSON: " + e.getMessage());
        }

        return ret;
    }

    private void callFlow(JSONObject result, String FunctionName, JSONArray params){
        try {
            // Overwrites index 0 of the caller-supplied array in place, so the result becomes the
            // callback's first argument. Other elements pass through unchanged.
            params.put(0, result.toString());
            app.aSyncReturn(
                    app.getJSONTargetReturn(winTarget, FunctionName, params));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("FLUXO",e.getMessage());
        }
    }

    private void callFlow(String message, String FunctionName, JSONArray params){
        try {
            params.put(0, message);
            app.aSyncReturn(
                    app.getJSONTargetReturn(winTarget, FunctionName, params));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("FLUXO",e.getMessage());
        }
    }

    /**
     * Always returns null, and unknown actions are ignored. The read actions expect args as
     * [winTarget, onSuccess, onSuccessParams, onError, onErrorParams], with both params entries as
     * JSONArrays.
     */
    public String execute(String action, JSONArray args) throws Exception {
        if (action.equals("toggleLight")) {
            toggleLight();
        } else if (action.equals("printText")) {
            printText(args.get(0).toString());
        } else if (action.equals("readIcc")) {
            winTarget = args.get(0).toString();
            readIcc(args.get(1).toString(), (JSONArray)args.get(2), args.get(3).toString(), (JSONArray)args.get(4));
        } else if (action.equals("readMag")) {
            winTarget = args.get(0).toString();
            readMag(args.get(1).toString(), (JSONArray)args.get(2), args.get(3).toString(), (JSONArray)args.get(4));
        } else if(action.equals("printQrCode")){
            printQrCode(args.get(0).toString());
        }
        return null;
    }

    /**
     * isLightOn belongs to this instance and is never read back from the device. A new instance
     * therefore assumes the light is off, and its first toggle turns it on.
     */
    private void toggleLight() throws IccDevException {
        if(isLightOn){
            iDal.getIcc().light(false);
            isLightOn = false;
        } else {
            iDal.getIcc().light(true);
            isLightOn = true;
        }
    }

    /**
     * The callbacks are overwritten even when a read is already pending. A second request then
     * redirects the pending result to the new callbacks without starting another thread.
     */
    private void readIcc(String onSuccess, JSONArray onSuccessParams, String onError, JSONArray onErrorParams) throws Exception {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onSuccessParams = onSuccessParams;
        this.onErrorParams = onErrorParams;

        Toast.makeText(app.contexto, "Insira o cartao.", Toast.LENGTH_SHORT).show();

        if(iccReadThread == null) {
            iccReadThread = new IccReadThread();
            iccReadThread.start();
        }
    }

    private void readMag(String onSuccess, JSONArray onSuccessParams, String onError, JSONArray onErrorParams) throws Exception {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onSuccessParams = onSuccessParams;
        this.onErrorParams = onErrorParams;

        Toast.makeText(app.contexto, "Passe o cartao.", Toast.LENGTH_SHORT).show();

        if(magReadThread == null) {
            magReadThread = new MagReadThread();
            // The stripe reader is opened and reset only when a new thread starts; destroyMag
            // closes it again.
            MagTest.getInstance().open();
            MagTest.getInstance().reset();
            magReadThread.start();
        }
    }

    /**
     * Configuration and content calls all come before start(), which is called last to run the
     * job.
     */
    private void printText(String message) throws Exception {
        PrintTest.getInstance().init();
        PrintTest.getInstance().fontSet(EFontTypeAscii.FONT_8_16, EFontTypeExtCode.FONT_16_16);
        PrintTest.getInstance().setGray(4);
        PrintTest.getInstance().printStr(message, null);
        PrintTest.getInstance().step(120);
        PrintTest.getInstance().start();
    }

    private void printQrCode(String filePath) throws Exception {
        // The file path is the one BarcodeUtils.generate returns. decodeFile returns null for an
        // unreadable path.
        Bitmap qrCode = BitmapFactory.decodeFile(filePath);
        PrintTest.getInstance().init();
        PrintTest.getInstance().setGray(4);
        PrintTest.getInstance().printBitmap(qrCode);
        PrintTest.getInstance().step(120);
        PrintTest.getInstance().start();
    }

    public static void destroyIcc() {
        if(iccReadThread != null){
            try {
                // interrupt only signals the thread; the reference is cleared at once, so a later
                // readIcc can start a new thread even if the old one has not ended yet.
                iccReadThread.interrupt();
                iccReadThread = null;
            } catch (Exception e) {
                Log.e("ICC","Icc Destroy Error: " + e.getMessage());
            }
        }
    }

    public static void destroyMag() {
        if(magReadThread != null){
            try {
                // The stripe reader is closed before the thread is interrupted. If close throws,
                // the thread is neither interrupted nor cleared, so readMag will not start
                // another.
                MagTest.getInstance().close();
                magReadThread.interrupt();
                magReadThread = null;
            } catch (Exception e) {
                Log.e("MAG","Mag Destroy Error: " + e.getMessage());
            }
        }
    }
}
