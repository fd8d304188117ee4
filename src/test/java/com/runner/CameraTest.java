/*
 * Drives CameraUtils through permission requests, camera capture, gallery picks, card scanning and
 * the sendImage field flow. Each activity started for a result is answered through
 * onActivityResult or receiveResult. Gallery picks are faked with the Gallery provider, which
 * answers every query with one row naming a file in _data. Photos are real small JPEGs carrying an
 * EXIF orientation, so the tests can see whether the reported image was turned. reported unquotes
 * the single string argument of the last URL.
 */
package com.runner;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CameraTest extends AppTest {
    /** The gallery's media provider: names the picked file in _data. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; picked sets this before
         * registering, and every query returns it whatever URI or selection is asked.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {path});
            return c;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        /**
         * Writes change nothing and report no rows.
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The path is set before setupContentProvider so the registered provider names that file; the
     * URI's id is fixed because the query ignores it.
     */
    static Uri picked(File file) {
        Gallery.path = file.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        return Uri.parse("content://media/external/images/media/1");
    }

    /**
     * Grants the permissions to the application directly, so no request dialog is needed for them.
     */
    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers a permission request as Android's permission dialog does. */
    void answer(IntentForResult request, int grant) {
        // The reply carries the request's permission names but a single result code. Tests that
        // ask for two names therefore also call grant first.
        shadowOf(activity).receiveResult(request.intent, RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
    }

    /**
     * Returns null once nothing more was started for a result, which the refused-permission test
     * relies on.
     */
    IntentForResult next() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A 40x20 JPEG with the given EXIF orientation, as a camera writes it. */
    File jpeg(String name, int orientation) throws Exception {
        // The file keeps the given name, so tests can use names with spaces and quotes.
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The blank bitmap is 40 wide and 20 high, so a 90 degree turn shows as width 20 and
            // height 40.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return file;
    }

    /** The one string literal the script passes to function, as the page reads it. */
    String reported(String function) throws Exception {
        String url = lastUrl();
        assertTrue(url, url.startsWith("javascript:" + function + "(\""));
        // "javascript:" is 11 characters and "(" one more, so index length+12 is the opening
        // quote. Dropping the final ")" leaves a JSON string that the array parse unescapes.
        return new JSONArray("[" + url.substring(function.length() + 12, url.length() - 1) + "]").getString(0);
    }

    @Test
    public void cameraAsksPermissionsThenReportsTheTurnedPhoto() throws Exception {
        // The arguments are the success rule, the error rule, 80, the window and choice "1". The
        // first activities started are the camera permission dialog (code 100) and then the
        // storage one (code 101).
        exec("CameraUtils", "open", "ok", "err", 80, "form", "1");
        IntentForResult ask = next(); // the permission dialog, not the camera
        assertEquals(100, ask.requestCode);
        // Each permission is granted before the dialog's answer arrives, so it is held by the time
        // the result is delivered.
        grant(CAMERA);
        answer(ask, PERMISSION_GRANTED);
        ask = next();
        assertEquals(101, ask.requestCode);
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        answer(ask, PERMISSION_GRANTED);

        IntentForResult camera = next();
        assertEquals(16, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the URI in EXTRA_OUTPUT. The test copies a 90-degree JPEG there and
        // then reports RESULT_OK with no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = jpeg("shot.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        activity.onActivityResult(16, RESULT_OK, null);

        String result = reported("CameraImage");
        // "ok,err,form," is 12 characters, so substring(12) is the path of the JPEG_ file in
        // external storage.
        assertTrue(result, result.startsWith("ok,err,form," + Environment.getExternalStorageDirectory() + "/JPEG_"));
        Bitmap photo = BitmapFactory.decodeFile(result.substring(12));
        // A 20 by 40 photo means the 40x20 shot was turned by its EXIF orientation.
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
    }

    @Test
    public void refusedCameraPermissionSendsTheErrorRule() throws Exception {
        exec("CameraUtils", "open", "ok", "err", 80, "form", "1");
        // Denying the camera runs the error rule with no arguments and starts nothing more.
        answer(next(), PERMISSION_DENIED);
        assertEquals("javascript:execFuncOnTarget({\"winTarget\":\"form\",\"funName\":\"err\",\"funArgs\":[]})", lastUrl());
        assertNull(next());
    }

    @Test
    public void galleryPickIsCopiedAsMkrAndReported() throws Exception {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Choice "2" opens the gallery, and the started intent wraps an ACTION_PICK intent in
        // EXTRA_INTENT.
        exec("CameraUtils", "open", "ok", "err", 50, "form", "2");
        IntentForResult pick = next();
        assertEquals(17, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File image = jpeg("pic \"1\".jpg", ExifInterface.ORIENTATION_NORMAL);
        activity.onActivityResult(17, RESULT_OK, new Intent().setData(picked(image)));
        // The pick is copied into external storage under its own name with an MKR_ prefix, and the
        // quotes survive into the reported text.
        File copy = new File(Environment.getExternalStorageDirectory(), "MKR_pic \"1\".jpg");
        assertEquals("ok,err,form," + copy, reported("CameraImage"));
        // Width 40 shows that a normal-orientation pick is copied unturned.
        assertEquals(40, BitmapFactory.decodeFile(copy.getPath()).getWidth());

        // a turned copy that a full card can't take is not reported
        File turned = jpeg("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        // Writes to /dev/full fail for lack of space, so copying the turned image through this
        // link fails. The last report therefore still names the earlier copy.
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), "MKR_turned.jpg").toPath(), new File("/dev/full").toPath());
        activity.onActivityResult(17, RESULT_OK, new Intent().setData(picked(turned)));
        assertEquals("ok,err,form," + copy, reported("CameraImage"));
    }

    @Test
    public void choiceZeroOffersCameraOrGallery() throws Exception {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        exec("CameraUtils", "open", "ok", "err", 80, "form", "0");
        // Item 0 of the choice dialog starts the camera with request code 16.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(16, next().requestCode);
    }

    @Test
    public void sendImageReportsToTheField() throws Exception {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        exec("CameraUtils", "sendImage", "ref", "form");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Câmera", "Galeria"}, dialog.getItems());
        dialog.clickOnItem(0);
        IntentForResult camera = next();
        assertEquals(19, camera.requestCode);
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // One byte is enough, and a reported length of 1 shows the file is what the camera
            // wrote, unchanged.
            out.write(new byte[] {1});
        }
        activity.onActivityResult(19, RESULT_OK, null);
        String field = reported("CameraImageFromField");
        assertTrue(field, field.startsWith("ref,form,"));
        // "ref,form," is 9 characters, so the rest is the path.
        assertEquals(1, new File(field.substring(9)).length());

        exec("CameraUtils", "sendImage", "ref2", "form2");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(20, next().requestCode);
        File image = jpeg("pic \"2\".jpg", ExifInterface.ORIENTATION_NORMAL);
        activity.onActivityResult(20, RESULT_OK, new Intent().setData(picked(image)));
        // Here a gallery pick is reported by its own path, not copied.
        assertEquals("ref2,form2," + image, reported("CameraImageFromField"));
        activity.onActivityResult(20, RESULT_CANCELED, null); // backing out of the gallery

        // Request code 18 with no data answers showconfirmreturn("null"), and a cancelled code 0
        // shows the "Cancelado" toast.
        activity.onActivityResult(18, RESULT_OK, null);
        assertEquals("javascript:showconfirmreturn(\"null\")", lastUrl());
        activity.onActivityResult(0, RESULT_CANCELED, null);
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanCardSendsTheCardOrTheErrorRule() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        exec("CameraUtils", "scanCard", "form", "ok", new JSONArray(), "err", new JSONArray().put("x"));
        IntentForResult scan = next();
        assertEquals(558, scan.requestCode);
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan intent asks for the CVV and the pt_BR language.
        assertEquals(true, scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false));
        assertEquals("pt_BR", scan.intent.getStringExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE));

        // The values are number, expiry month 7, year 2031, CVV, no postal code and the cardholder
        // name.
        CreditCard card = new CreditCard("4111111111111111", 7, 2031, "123", null, "ANA LIMA");
        activity.onActivityResult(558, RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        String url = lastUrl();
        // The call's JSON runs from the first brace to just before the closing parenthesis, and
        // its one argument is the card as a JSON string.
        JSONObject call = new JSONObject(url.substring(url.indexOf('{'), url.length() - 1));
        assertEquals("ok", call.getString("funName"));
        JSONObject json = new JSONObject(call.getJSONArray("funArgs").getString(0));
        assertEquals("4111111111111111 ANA LIMA 7/2031 123", json.getString("number") + " " + json.getString("name")
                + " " + json.getString("expiryDate") + " " + json.getString("cvv"));
        assertEquals(card.getRedactedCardNumber(), json.getString("numberMask"));

        activity.onActivityResult(558, RESULT_CANCELED, null);
        // A cancelled scan runs the error rule with the string {} rather than the ["x"] given.
        assertEquals("javascript:execFuncOnTarget({\"winTarget\":\"form\",\"funName\":\"err\",\"funArgs\":[\"{}\"]})", lastUrl());
    }
}
