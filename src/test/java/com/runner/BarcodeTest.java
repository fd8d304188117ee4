/*
 * Checks BarcodeUtils both ways. scan launches a scanner activity for a result and relays the text
 * in its SCAN_RESULT extra to the form's success rule. generate writes a QR image, and ZXing's
 * QRCodeReader reads its content back.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class BarcodeTest extends AppTest {
    @Test
    public void scanSendsTheScannedTextToTheForm() throws Exception {
        // With checkActivities(true), Robolectric refuses to start an intent no activity resolves,
        // so the scan intent must target something installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        exec("BarcodeUtils", "scan", "id", "ok", "err", "form");
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49374, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(800, scan.intent.getIntExtra("SCAN_WIDTH", 0));
        // The result goes straight to the activity's onActivityResult with the scanner's request
        // code, as the scanner would return it.
        activity.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7891234"));
        assertEquals("javascript:execFuncOnTarget({\"winTarget\":\"form\",\"funName\":\"ok\",\"funArgs\":[\"7891234\"]})", lastUrl());
    }

    @Test
    public void generateWritesAQrCodeOfTheText() throws Exception {
        String path = exec("BarcodeUtils", "generate", "Olá, QR");
        assertTrue(path, path.startsWith(activity.getDir("imageDir", Context.MODE_PRIVATE).getPath()));
        Bitmap qr = BitmapFactory.decodeFile(path);
        assertEquals(2000, qr.getWidth());
        assertEquals(2000, qr.getHeight());
        // All 2000x2000 pixels go into a luminance source so the decoder can confirm the image
        // round-trips the text, accented letter included.
        int[] pixels = new int[2000 * 2000];
        qr.getPixels(pixels, 0, 2000, 0, 0, 2000, 2000);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(2000, 2000, pixels)));
        assertEquals("Olá, QR", new QRCodeReader().decode(image).getText());
    }
}
