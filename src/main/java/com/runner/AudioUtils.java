/*
 * Handles web-layer audio actions: recording the microphone to a file in the app's private
 * audioDir and launching system speech recognition. Every action first checks the RECORD_AUDIO
 * permission. If it is missing, the permission is requested and "0" is returned without acting, so
 * the caller has to retry. The recorder is static while the file name belongs to the instance, so
 * stopRecord returns a path only on the instance that started recording. Speech-capture callbacks
 * are stored in app.Extra for the activity result with REQ_CODE_SPEECH_INPUT.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioUtils extends ActivityCompat {

    private static final int AUDIO_REQUEST = 1;
    private static String[] AUDIO_REQUEST_PERMISSION = {Manifest.permission.RECORD_AUDIO};
    private static final String LOG_TAG = "Record_log";
    /**
     * Shared by all instances, so a start on any instance releases a recording begun on another.
     */
    private static MediaRecorder mRecorder;
    private String mFileName = null;
    public static final int REQ_CODE_SPEECH_INPUT = 1001;

    public String execute(String action, JSONArray args) throws JSONException {
        if(!CheckAudioPermission()){
            return "0";
        }

        if (action.equals("startRecord")) {
            // Names are unique only to the second, so two recordings in the same second with the
            // same extension overwrite each other.
            String timeLog = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            ContextWrapper cw = new ContextWrapper(app.contexto);
            File directory = cw.getDir("audioDir", Context.MODE_PRIVATE);

            // Only the extension changes. The output format is always AAC in an ADTS stream, so a
            // .mp4 name does not mean an MP4 container.
            switch (args.get(0).toString()){
                case "MP4":
                    mFileName = directory.getPath() + "/recordAudio"+timeLog+".mp4";
                    break;
                case "AAC":
                    mFileName = directory.getPath() + "/recordAudio"+timeLog+".aac";
                    break;
                default:
                    mFileName = directory.getPath() + "/recordAudio"+timeLog+".mp4";
                    break;
            }

            try{
                if (startRecord())
                    return "1";
            }catch (RuntimeException e){
                Log.e(LOG_TAG, "prepare() failed");
                mRecorder.release();
            }

        } else if (action.equals("stopRecord")) {
            return stopRecord();
        } else if (action.equals("startVoiceCapture")){
            startVoiceCapture(args);
        }

        return null;
    }

    private boolean startRecord() {
        // Starting again releases the previous recorder, so an unfinished recording stops without
        // going through stopRecord.
        if (mRecorder != null)
            mRecorder.release();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 384 kbps at 22050 Hz, single channel, as set below.
        mRecorder.setAudioEncodingBitRate(384000);
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioChannels(1);

        try {
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            return false;
        }
    }

    private String stopRecord() {
        try{
            // stop() throws if nothing was recorded or recording never started; the recorder is
            // then released all the same. The path is returned either way, so the file may be
            // missing or empty. mRecorder stays set after release.
            mRecorder.stop();
            mRecorder.release();
        }catch (RuntimeException e){
            Log.e(LOG_TAG, "Stop Failed");
            if (mRecorder != null)
                mRecorder.release();
        }

        return mFileName;
    }

    public boolean CheckAudioPermission(){
        int result = ContextCompat.checkSelfPermission(app.contexto, Manifest.permission.RECORD_AUDIO);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and needs app.contexto to be an Activity, or the cast
            // throws ClassCastException.
            ActivityCompat.requestPermissions(((Activity) app.contexto),AUDIO_REQUEST_PERMISSION, AUDIO_REQUEST);

            return false;
        }

        return true;
    }

    public void startVoiceCapture(JSONArray params) throws JSONException {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        // params layout: [winTarget, onSuccess, onSuccessParams, onError, onErrorParams]. The two
        // params entries are stored as objects, not strings.
        app.Extra.put("winTarget",params.get(0).toString());
        app.Extra.put("onSuccess",params.get(1).toString());
        app.Extra.put("onSuccessParams",params.get(2));
        app.Extra.put("onError",params.get(3).toString());
        app.Extra.put("onErrorParams",params.get(4));

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Olá, em que posso ajudar?");
        try {
            ((Activity)app.contexto).startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            // With no speech recognizer installed, the error callback is invoked directly with the
            // caller's error params.
            app.aSyncReturn(app.getJSONTargetReturn(params.get(0).toString(), params.get(3).toString(), params.getJSONArray(4)));
        }
    }
}
