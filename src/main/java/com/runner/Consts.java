/*
 * Request codes for activity results and permission requests, intent action suffixes, and mutable
 * permission flags shared across the app.
 */
package com.runner;

public class Consts
{
    public static final int PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int PERMISSIONS_REQUEST_LOCATION_FOR_SERVICE = 102;
    public static final int CAMERA_CAPTURE = 16;
    public static final int CAMERA_IMAGE = 17;
    public static final int CAMERA_IMAGEM_FROM_FIELD = 19;
    public static final int CAMERA_IMAGEM_FROM_FIELD_GALERY = 20;
    public static final int PERMISSIONS_REQUEST_CAMERA = 100;
    public static final int PERMISSIONS_REQUEST_STORAGE = 101;
    public static final String ACTION_LOCATION_UPDATES = ".LOCATION_UPDATES";
    public static final String ACTION_CLOSE_NOTIFICATION = ".CLOSE_NOTIFICATION";
    public static final int CAPTURE_IMAGE_CAPTURE_CODE = 0;
    /**
     * Several codes share values: 16 is both CAMERA_CAPTURE and this code, 17 is CAMERA_IMAGE and
     * SELECT_FILE, and 19 and 20 repeat for the field flows. A result carrying one of these values
     * matches every name with that value.
     */
    public static final int CAPTURE_IMAGE_CAPTURE_CODE_2 = 16;
    public static final int CAPTURE_IMAGE_CAPTURE_CODE_FROM_FIELD = 19;
    public static final int FILE_SELECT_CODE = 445;
    public static final int CONFIRM_RETURN = 18;
    public static final int SELECT_FILE = 17;
    public static final int BARCODE = 49374;
    public static final int SELECT_FILE_FROM_FIELD = 20;
    public  static final int REQ_CODE_SPEECH_INPUT = 1001;
    public static final int SCAN_REQUEST = 558;
    /**
     * These flags are mutable static state, overwritten by each permission check.
     */
    public static boolean isBox = false;
    public static boolean isCamera = false;
    public static boolean isStorage = false;
    public static boolean isLocation = false;

}
