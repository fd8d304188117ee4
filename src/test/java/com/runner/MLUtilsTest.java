/*
 * Exercises MLUtils.faceDetection against a scripted CameraSource scene. The call puts a camera
 * fragment into the frame view, sized to a percentage of the screen height. Each face set with
 * setScene yields a saved photo whose path reaches the onFace rule. nextPhotoSize polls for that
 * call, reloads the start page so a later photo is told apart, and decodes the file to report its
 * size. emptyScene clears the scene after each test so no face carries into the next one.
 */
package com.runner;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.Face;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class MLUtilsTest extends AppTest {
    private void faceDetection() throws Exception {
        // form, cameraType, quality, successRule, successParams, errorRule, errorParams, height %, crop
        exec("MLUtils", "faceDetection", "form", CameraSource.CAMERA_FACING_FRONT, 80,
                "onFace", new JSONArray(), "onError", new JSONArray(), 50, 1);
    }

    private View frame() {
        // Looked up by resource name, so it depends on the layout defining an id called frame.
        return activity.findViewById(app.getResource("id", "frame"));
    }

    @After
    public void emptyScene() {
        CameraSource.setScene();
    }

    @Test
    public void eachNewFaceGivesAPhotoCroppedWhenItsBoxFits() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        faceDetection();
        assertNotNull(activity.getFragmentManager().findFragmentById(frame().getId()));
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The height argument 50 is a percentage in integer arithmetic; for example, an
        // 800-pixel-high screen gives 400.
        assertEquals(screen.y * 50 / 100, frame().getLayoutParams().height);

        // The picture is 480x640 against the 640x480 preview: the box fits, the photo is the face.
        CameraSource.setScene(new Face(new PointF(100, 200), 120, 160));
        assertEquals("120x160", nextPhotoSize());
        // This box would end at x=600, outside the 480 wide picture: the photo is kept whole.
        CameraSource.setScene(new Face(new PointF(400, 100), 200, 200));
        assertEquals("480x640", nextPhotoSize());
        // Paused, the camera takes no picture; resumed, it runs again.
        controller.pause();
        CameraSource.setScene(new Face(new PointF(100, 200), 120, 160));
        Thread.sleep(1000);
        assertFalse(lastUrl().contains("\"onFace\""));
        controller.resume();
        assertEquals("120x160", nextPhotoSize());

        activity.onBackPressed();
        // The back press is taken by the detection screen instead of reaching the page, and it
        // also closes that screen.
        assertEquals("file:///android_asset/www/index.html", lastUrl()); // no backbutton() call
        assertNull(activity.getFragmentManager().findFragmentById(frame().getId()));
        // Closing restores the frame to WRAP_CONTENT, so the next detection starts from the plain
        // layout.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, frame().getLayoutParams().height);
    }

    /** Waits for the success rule, then reads the photo it names. */
    private String nextPhotoSize() throws Exception {
        // Polls every 20 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String url = lastUrl();
            if (!url.contains("\"onFace\"")) continue;
            // Replacing the URL means the next poll only matches an onFace call made after this
            // one.
            app.appView.loadUrl("file:///android_asset/www/index.html");
            // The JSON argument lies between the first '(' and the final character, which is the
            // closing ')'.
            JSONObject call = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1));
            String path = call.getJSONArray("funArgs").getString(0);
            // Photos must be written under external storage, which the granted storage permissions
            // allow.
            assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory().getPath()));
            Bitmap photo = BitmapFactory.decodeFile(path);
            return photo.getWidth() + "x" + photo.getHeight();
        }
        fail("no photo");
        // Never reached, because fail throws.
        return null;
    }

    @Test
    public void withoutTheCameraPermissionItAsksAndOpensNothing() throws Exception {
        faceDetection();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.getFragmentManager().findFragmentById(frame().getId()));
    }
}
