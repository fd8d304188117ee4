/*
 * Runs face detection as a camera Fragment. execute stores the call's settings in static fields,
 * onCreate builds a FaceDetector fed by a CameraSource once the camera permission is granted, and
 * onResume starts the preview on the inflated view. Each newly tracked face id triggers one still
 * picture. A worker thread saves it as a JPEG on external storage, rotates it by its EXIF
 * orientation, optionally crops it to the face and recompresses it at the requested quality. The
 * saved path goes back to app.currentForm through the success rule, and I/O failures go through
 * the error rule. execute must run before onCreate, since the camera facing is read when the
 * source is built.
 */
package com.runner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.FaceGraphic;
import com.google.android.gms.camera.CameraSourcePreview;
import com.google.android.gms.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public final class MLUtils extends Fragment{
    private static final String TAG = "FaceTracker";
    /**
     * Only the value 1 crops each picture to the face; the field is static, so it holds for every
     * capture until execute runs again.
     */
    public static int cropFaces;
    /**
     * Passed unchanged to setFacing, e.g. CameraSource.CAMERA_FACING_BACK (0) or
     * CAMERA_FACING_FRONT (1); it is read only when the source is built.
     */
    public static int cameraType;
    /**
     * JPEG quality for Bitmap.compress, from 0 to 100.
     */
    public static int imageQuality;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private static final int RC_HANDLE_GMS = 9001;
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Slot 0 of errorParams is overwritten by each error message; success results use a copy of
     * successParams instead.
     */
    private static JSONArray errorParams;
    private static JSONArray successParams;
    private static String successRule;
    private static String errorRule;
    private static String formCaller;
    private CameraSource mCameraSource = null;
    public View myFragmentView;
    /**
     * Only faceDetection is handled, and every call returns an empty string. Argument slots are 0
     * caller, 1 facing, 2 quality, 3 success rule, 4 success params, 5 error rule, 6 error params
     * and 8 crop flag; slot 7 is not read. The (int) casts unbox an Integer, so any other number
     * type in slots 1, 2 or 8 throws ClassCastException.
     */
    public String execute(String action, JSONArray args) throws JSONException {
        if(action.equals("faceDetection")){
            formCaller = args.get(0).toString();
            MLUtils.cameraType = (int) args.get(1);
            MLUtils.imageQuality = (int) args.get(2);
            successRule = args.get(3).toString();
            successParams = (JSONArray) args.get(4);
            errorRule = args.get(5).toString();
            errorParams = (JSONArray) args.get(6);
            MLUtils.cropFaces = (int) args.get(8);
        }


        return "";
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout and ids are looked up by name through app.getResource; the layout must hold a
        // CameraSourcePreview with id preview and a GraphicOverlay with id graphicOverlay.
        myFragmentView = inflater.inflate(app.getResource("layout","fragmentlayout"),container,false);
        mPreview = myFragmentView.findViewById(app.getResource("id","preview"));
        mGraphicOverlay = myFragmentView.findViewById(app.getResource("id","graphicOverlay"));
        return myFragmentView;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so a granted camera gets its source before the
        // preview exists; onResume starts it.
        int rc = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            // The camera request goes through the fragment, so its answer comes back to
            // onRequestPermissionsResult here; the storage request goes through the activity.
            requestCameraPermission();
            checkStoragePermission();
        }
    }

    /**
     * Requests the camera permission unless a rationale should be shown first.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When a rationale should be shown, nothing is requested and no source is created on this
        // path.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
                requestPermissions(permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }
    }

    /**
     * Creates the face detector and the camera source that feeds it.
     */
    private void createCameraSource() {
        Context context = app.contexto;

        FaceDetector detector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        detector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                        .build());

        // A non-operational detector only logs a warning; the source is still built and reports no
        // faces until the detector is ready.
        if (!detector.isOperational()) {
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }

            // 640x480 and 30 fps are requests; the crop code reads the size actually chosen
            // through getPreviewSize.
            mCameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(640, 480)
                .setFacing(MLUtils.cameraType)
                .setRequestedFps(30.0f)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        startCameraSource();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the source again.
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A source is built only when storage read access is already granted and grantResults[0]
        // shows the camera granted; otherwise nothing happens.
        if (ContextCompat.checkSelfPermission(app.contexto,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraSource();
                return;
            }
        }
    }

    /**
     * Writes the current grant into Consts.isStorage. If READ_EXTERNAL_STORAGE is missing, it asks
     * for WRITE_EXTERNAL_STORAGE and sets the flag false without waiting for the answer.
     * app.contexto must be an Activity for the cast.
     */
    public static void checkStoragePermission(){
        if(ContextCompat.checkSelfPermission(app.contexto, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)app.contexto, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Consts.PERMISSIONS_REQUEST_STORAGE);
            Consts.isStorage = false;
        } else {
            Consts.isStorage = true;
        }
    }

    /**
     * Starts the camera source, if it exists. On failure the error rule is returned
     * to the current form.
     */
    @SuppressLint("MissingPermission")
    private void startCameraSource() {
        int code = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(app.contexto);
        // A Play services problem only shows the dialog, if there is one; starting the camera is
        // still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().
                            getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            if (dlg != null)
                dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.setVisibility(View.VISIBLE);
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // Clearing the field makes later lifecycle calls skip the failed source; only
                // createCameraSource builds another one.
                mCameraSource.release();
                mCameraSource = null;
                try {
                    errorParams.put(0, e.getLocalizedMessage());
                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, errorParams));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    private class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        @Override
        public void onNewItem(int faceId, final Face item) {
            CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Capture Image
                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                File photo = new File(Environment.getExternalStorageDirectory().toString() + "/pic_" + timeStamp + "_" + faceId + ".jpeg");
                                String filename = photo.getAbsolutePath();
                                // The raw JPEG goes to the file first because decodeFile and the
                                // EXIF read in rotateImage both work from the file.
                                FileOutputStream fos = new FileOutputStream(photo);
                                fos.write(data);
                                fos.close();

                                //Create Bitmap and Save Image
                                Bitmap bitmapPicture = BitmapFactory.decodeFile(filename);
                                bitmapPicture = rotateImage(bitmapPicture, filename);

                                //If crop face true
                                if (MLUtils.cropFaces == 1) {
                                    //Ratio of captured image to preview
                                    int ratioX = Math.round(bitmapPicture.getWidth()) / Math.round(mCameraSource.getPreviewSize().getHeight());
                                    int ratioY = Math.round(bitmapPicture.getHeight()) / Math.round(mCameraSource.getPreviewSize().getWidth());

                                    //Start Crop Position
                                    int posX = Math.round(item.getPosition().x * ratioX);
                                    int posY = Math.round(item.getPosition().y * ratioY);

                                    int width = Math.round(item.getWidth() * ratioX);
                                    int height = Math.round(item.getHeight() * ratioY);

                                    //Crop image
                                    if ((posX >= 0) && (posY >= 0) && ((posX + width) <= bitmapPicture.getWidth()) && ((posY + height) <= bitmapPicture.getHeight())) {
                                        bitmapPicture = Bitmap.createBitmap(bitmapPicture, posX, posY, width, height);
                                    }
                                }

                                //Reduce Size Image
                                FileOutputStream out = new FileOutputStream(filename);
                                boolean written = bitmapPicture.compress(Bitmap.CompressFormat.JPEG, MLUtils.imageQuality, out);
                                out.close();
                                // A failed compress goes to the error path below as an
                                // IOException.
                                if (!written) throw new IOException("Imagem não gravada: " + filename);

                                //Return Image JSON Path
                                // Each photo fills slot 0 of its own copy of successParams, so
                                // concurrent captures do not overwrite each other's path.
                                JSONArray params = new JSONArray(successParams.toString());
                                params.put(0, filename);
                                // app.currentForm is read when the capture ends, so the result
                                // goes to whichever form is current at that moment.
                                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, successRule, params));

                            } catch (IOException e) {
                                e.printStackTrace();
                                try {
                                    errorParams.put(0, e.getLocalizedMessage());
                                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, errorParams));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();

                }
            };

            // takePicture returns before the picture arrives; the null argument means no shutter
            // callback.
            mCameraSource.takePicture(null, pictureCallback);
            mFaceGraphic.setId(faceId);
        }

        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // The graphic is added on each update and removed in onMissing, so a face that
            // reappears is drawn again.
            mOverlay.add(mFaceGraphic);
            mFaceGraphic.updateFace(face);
        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    /**
     * Returns true only when both flags end true. Each check asks for a missing permission and
     * sets its flag false without waiting, so a call made during a pending request returns false.
     * Storage is checked only once the camera is granted.
     */
    public boolean hasPermissions() {
        checkCameraPermission();
        if( Consts.isCamera & !Consts.isStorage){
            checkStoragePermission();
        }
        return Consts.isCamera && Consts.isStorage;
    }

    public static void checkCameraPermission(){
        if(ContextCompat.checkSelfPermission(app.contexto, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)app.contexto, new String[]{android.Manifest.permission.CAMERA}, Consts.PERMISSIONS_REQUEST_CAMERA);
            Consts.isCamera = false;
        } else {
            Consts.isCamera = true;
        }
    }

    /**
     * Only the 90, 180 and 270 degree EXIF orientations rotate; other values, including mirrored
     * ones and a missing tag, give 0. Example: ORIENTATION_ROTATE_90 turns a 2560x1920 bitmap into
     * 1920x2560.
     */
    public static Bitmap rotateImage(Bitmap src, String urlImage) throws IOException {

        ExifInterface ei = new ExifInterface(urlImage);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int rotateDeg = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateDeg = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateDeg = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateDeg = 270;
                break;
            default:
                rotateDeg = 0;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDeg);

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

}
