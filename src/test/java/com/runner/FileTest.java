/*
 * Checks fileChooser, which starts an intent wrapping ACTION_GET_CONTENT with request code 445.
 * The choice comes back through GetFileChooser as the success rule, error rule, an empty field,
 * the guid and the path. The test answers the chooser with three kinds of URI: a file URI, a media
 * URI and a FileProvider URI. The FileProvider URI names no file path, so its content is expected
 * as a copy in the cache.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class FileTest extends AppTest {
    /**
     * The prefix javascript:GetFileChooser(" is 27 characters, so parsing from index 26 keeps the
     * opening quote. The path is the text after the last comma.
     */
    String chosen(Uri uri) throws Exception {
        activity.onActivityResult(Consts.FILE_SELECT_CODE, Activity.RESULT_OK, new Intent().setData(uri));
        String url = lastUrl();
        assertEquals("javascript:GetFileChooser(\"", url.substring(0, 27));
        String chosen = new JSONArray("[" + url.substring(26, url.length() - 1) + "]").getString(0);
        assertEquals("ok,err,,guid,", chosen.substring(0, chosen.lastIndexOf(',') + 1));
        return chosen.substring(chosen.lastIndexOf(',') + 1);
    }

    @Test
    public void fileChooserReturnsThePickedFilesPath() throws Exception {
        exec("FileUtils", "fileChooser", "ok", "err", "guid");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(445, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File doc = new File(Environment.getExternalStorageDirectory(), "nota \"1\".txt");
        Files.write(doc.toPath(), "abc".getBytes());
        assertEquals(doc.getPath(), chosen(Uri.fromFile(doc)));
        assertEquals(doc.getPath(), chosen(CameraTest.picked(doc)));

        // A provider naming no path: the content is copied to the cache
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Uri shared = FileProvider.getUriForFile(activity, "com.WCH", doc);
        String copy = chosen(shared);
        assertEquals(new File(activity.getCacheDir(), doc.getName()).getPath(), copy);
        assertEquals("abc", new String(Files.readAllBytes(new File(copy).toPath())));
        // The size is read through the content URI: 3 bytes for "abc".
        assertEquals(3, FileUtils.getFileSize(shared.toString()));
        // A cancelled chooser with null data must pass without an error.
        activity.onActivityResult(Consts.FILE_SELECT_CODE, Activity.RESULT_CANCELED, null); // chooser cancelled
    }
}
