/*
 * Scans barcodes through the ZXing intent integration and generates QR code image files. scan only
 * stores the callback names and form reference in static app fields, launches the scanner and
 * returns null, so the result has to arrive later through the activity result path. generate
 * renders a 2000 by 2000 QR code, writes it under the private imageDir and returns its absolute
 * path, or null on an encoding or file error.
 */
package com.runner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class BarcodeUtils extends Activity {
    Context contexto;
    public String code = "";

    /**
     * Always false, whatever the action.
     */
    public boolean isSynch(String action) {
        return false;
    }

    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("scan")) {
            return scan(
                    args.get(0).toString(),
                    args.get(1).toString(),
                    args.getString(2),
                    args.getString(3));
        } else if (action.equals("generate")) {
            return generate(args.get(0).toString());
        }

        return null;
    }

    public String scan(String callbackId, String successFunc, String errorFunc, String formReference) {
        app.BarcodeFuncSucess = successFunc;
        app.BarcodeFuncError = errorFunc;
        app.FormReference = formReference;

        IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) app.contexto);
        // These extras are passed to the scanner activity to size its viewfinder, set how long the
        // result shows and set the prompt text.
        scanIntegrator.addExtra("SCAN_WIDTH", 800);
        scanIntegrator.addExtra("SCAN_HEIGHT", 200);
        scanIntegrator.addExtra("RESULT_DISPLAY_DURATION_MS", 3000L);
        scanIntegrator.addExtra("PROMPT_MESSAGE", "Executando Leitura");
        scanIntegrator.initiateScan();

        return null;
    }

    public String generate(String barcode) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(barcode, BarcodeFormat.QR_CODE,2000,2000);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            ContextWrapper cw = new ContextWrapper(app.contexto);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            String timeLog = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mypath = new File(directory, "qrcode_"+timeLog+"_.jpg");
            FileOutputStream fos = new FileOutputStream(mypath);
            // The bytes are PNG whatever the .jpg name says. BitmapFactory.decodeFile detects the
            // format from the contents, so printQrCode can still read the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return mypath.getAbsolutePath();
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (FileNotFoundException fileNotFound){
            fileNotFound.printStackTrace();
        } catch (IOException io){
            io.printStackTrace();
        }

        // Reached only when encoding or writing failed; the exception has already been printed.
        return null;
    }
}
