/*
 * Runs a single activity that hosts a WebView showing the bundled page www/index.html and exposes
 * a Java object to that page's JavaScript as "Bridge". Flags read from
 * assets/www/config.properties switch optional behaviour on or off, such as keeping the screen on,
 * a background notification and a bound location service. Most native work (camera, gallery, card
 * and barcode scans, speech, Google sign-in, GPS settings, permission prompts) reports back
 * through onActivityResult or onRequestPermissionsResult. Those handlers read callback names that
 * other code stored beforehand in static fields and in the Extra JSON. Each result reaches the
 * page as a "javascript:" URL, usually an execFuncOnTarget call built by getJSONTargetReturn and
 * sent by aSyncReturn on the UI thread.
 */
package com.runner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is kept in static fields so that other classes and bridge calls can reach the activity,
 * the WebView and the pending callback names without an instance. contexto and appView are set in
 * onCreate, and the static helpers below assume it has already run.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class app extends Activity {

  public static Context contexto;
  // Describes the pending native call. onCreate fills it with an empty winTarget, onSuccess and
  // onError and empty parameter arrays. Handlers also read service, action, args and the
  // permission keys from it. A missing key makes getString throw JSONException, which each handler
  // catches.
  public static JSONObject Extra;
  public static WebView appView;
  public static InputMethodManager imm;
  public static Bridge bridge;
  // Callback names and form identifiers for the camera, barcode and file chooser flows. They are
  // assigned elsewhere before the activity is launched and read back in onActivityResult.
  // BarcodeFuncSucess and BarcodeFuncError are also reused by the GPS settings result.
  public static String Camsucess, Camfail, FormReference, BarcodeFormGUID, BarcodeFuncSucess,
          BarcodeFuncError, Chooserfail, ChooserSucess, ChooserFormGuid, Imagereference;
  public static Handler mHandler;
  // Set to true in onPause, onStop and onDestroy and to false in onStart and onResume, so it reads
  // true whenever the activity is not in the foreground.
  public static boolean status;
  // Set to true just before a stored bridge call is re-run after a location permission answer.
  public static boolean checkingPermission;
  // Filled in onCreate. Most lookups below pass "false" as the default, so a missing key counts as
  // off.
  public static Properties properties;

  public static final int WazeCodeReturn = 1;
  public static String mainForm = "{00000000-0000-0000-0000-000000000000}";
  public static String currentForm = "{00000000-0000-0000-0000-000000000001}";
  // JPEG quality from 0 to 100, used by every compress call in this class, including rotateImage.
  public static int imageQuality = 100;
  public static String reqId;
  public static Fragment mlUtils;
  // Name of the photo file relative to the external storage root. It must be set before the camera
  // is launched, because both camera result branches build their File from it.
  static String nomeImagem = "";

  // Request code for the GPS settings dialog, matched as a case in onActivityResult.
  public static final int REQUEST_CHECK_SETTINGS = 1;
  public static int GPS_FLAGS;
  static Uri initialURI;
  private FirebaseAnalytics mFirebaseAnalytics;

  // mService is non-null and mBound is true only between onServiceConnected and either
  // onServiceDisconnected or the unbind in onStop.
  private LocationUpdatesService mService = null;
  private boolean mBound = false;
  // Read from the ServicoGPS property at the end of onCreate. It controls the bind in onStart, the
  // unbind in onStop and the stop in onDestroy.
  private boolean isGPSServiceEnabled = false;

  public static String valor = "";
  private UtilsBroadcastReceiver broadcastReceiver;
  Intent launchIntent;

  // As soon as the binding completes it asks the service for location updates, so every bind made
  // in onStart restarts updates.
  private final ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
      mService = binder.getService();
      mBound = true;
      mService.requestLocationUpdates();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mService = null;
      mBound = false;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Objeto Firebase
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // Must come before setContentView, because getResource resolves ids through contexto.
    contexto = this;

    // Carrega Properties
    properties = new Properties();

    AssetManager manager = contexto.getAssets();
    // If the file cannot be opened, properties stays empty, the defaults apply and every flag
    // below reads as off.
    try (InputStream inputStream = manager.open("www/config.properties")) {
      //A leitura é feita no arquivo assets/www/config.properties
      properties.load(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Flags must equal "true" exactly; the comparison is case-sensitive, so "True" leaves the
    // feature off.
    if (properties.getProperty("ManterEmExecucao", "false").equals("true")) {
      startService(new Intent(getBaseContext(), CloseNotification.class));
    }

    // Window features must be requested before setContentView, otherwise Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    if (properties.getProperty("ModoDebug", "false").equals("true")) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    // Layout and view ids are looked up by name at run time. getIdentifier returns 0 for an
    // unknown name, so a renamed resource fails here.
    setContentView(getResource("layout", "main"));
    appView = findViewById(getResource("id", "webview1"));
    // Replaces the page's alert and confirm with native dialogs. Each dialog cannot be dismissed,
    // so the JsResult that the page's script is waiting on always gets answered through a button.
    appView.setWebChromeClient(new WebChromeClient() {
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(contexto)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                  }
                })
                .show();
        // Returning true tells the WebView the dialog is handled, so it does not show its own.
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(contexto)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                  }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                  }
                }).show();
        return true;
      }
    });

    appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    appView.getSettings().setBuiltInZoomControls(true);
    appView.getSettings().setDatabaseEnabled(true);
    appView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    appView.getSettings().setDisplayZoomControls(false);

    // With any WebViewClient set, links load inside this WebView instead of being handed to an
    // external browser.
    appView.setWebViewClient(new WebViewClient() {
    });

    appView.getSettings().setJavaScriptEnabled(true);
    // Lets scripts in pages loaded from file URLs, such as index.html, read other file URLs and
    // make requests to any origin.
    appView.getSettings().setAllowFileAccessFromFileURLs(true);
    appView.getSettings().setAllowUniversalAccessFromFileURLs(true);

    // Clearing the bundle before super.onCreate means the framework restores no earlier state,
    // such as fragments. The page always starts fresh from index.html.
    try {
      if (savedInstanceState != null) {
        savedInstanceState.clear();
      }

      mHandler = new Handler();
    } catch (Exception e) {
    }

    super.onCreate(savedInstanceState);
    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    // Registered before loadUrl, because addJavascriptInterface only takes effect for pages loaded
    // afterwards. That makes window.Bridge present on the first load.
    bridge = new Bridge();
    appView.addJavascriptInterface(bridge, "Bridge");
    registerReceiver(new NetworkUtils.NetworkChangeReceiver(), new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

    try {
      // Resets Extra to empty callbacks. Handlers treat an empty onSuccess or onError as no
      // callback registered.
      Extra = new JSONObject(getDefaultJSONExtra()); // init default json extra
    } catch (JSONException e) {
      Log.d("MakerMobile", "Erro ao inicilizar o JSON\n" + e.getMessage());
    }

    if (properties.getProperty("ManterTelaAtiva", "false").equals("true")) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    if (properties.getProperty("CorBarraDeStatus", "false").equals("true")) {
      // setStatusBarColor exists only from Lollipop, so older devices keep their default bar.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor("${system.desktop.Avancado.CorBarraDeStatus}"));
      }
    }

    // The page is loaded last, once the settings, the bridge and Extra are in place.
    appView.loadUrl("file:///android_asset/www/index.html");
    // onStart runs after onCreate, so its bind already sees this value.
    this.isGPSServiceEnabled = properties.getProperty("ServicoGPS", "false").equals("true");

  }

  // A back stack entry exists only while the fragment added by fragmentCreator is shown. Popping
  // it and setting the frame back to WRAP_CONTENT undoes the fixed height that fragmentCreator
  // applied. Otherwise the page's backbutton() decides what happens; super.onBackPressed is never
  // called, so the activity does not finish on its own here.
  public void onBackPressed() {
    final FragmentManager fragmentManager = getFragmentManager();
    if (fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();

      runOnUiThread(new Runnable() {
        public void run() {
          FrameLayout frameLayout = findViewById(getResource("id", "frame"));
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          frameLayout.setLayoutParams(params);
        }
      });

    } else
      appView.loadUrl("javascript:backbutton();");
  }

  // Posted to the WebView's thread because WebView methods must run on the UI thread and callers
  // may be on other threads. When there is no history left, the page's closeApp() is called
  // instead.
  public static void goBack() {
    appView.post(new Runnable() {
      public void run() {
        if (app.appView.canGoBack()) {
          app.appView.goBack();
        } else {
          app.appView.loadUrl("javascript:closeApp();");
        }
      }
    });
  }

  // Blanks the page and drops its cache and history. When the GPS service is enabled, the service
  // is stopped and the process ends at killProcess, so nothing after that line runs in that case.
  public void onDestroy() {
    status = true;
    appView.clearCache(true);
    appView.clearHistory();
    appView.loadUrl("about:blank");

    if (isGPSServiceEnabled) {
      stopService(new Intent(this, LocationUpdatesService.class));
      android.os.Process.killProcess(android.os.Process.myPid());
    }
    super.onDestroy();
  }

  // BIND_AUTO_CREATE starts the service if it is not running. The connection callback then
  // requests updates.
  @Override
  protected void onStart() {
    status = false;
    super.onStart();

    if (isGPSServiceEnabled) {
      Intent intent = new Intent(this, LocationUpdatesService.class);
      bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  // Shows the background notification that onResume cancels later. It unbinds only if a bind has
  // completed, matching the bind made in onStart.
  @Override
  protected void onStop() {
    status = true;
    if (properties.getProperty("ManterEmExecucao", "false").equals("true")) {
      Utils.createNotificationforBackground();
    }

    if (mBound && isGPSServiceEnabled) {
      unbindService(mServiceConnection);
      mBound = false;
    }
    super.onStop();
  }

  public void onPause() {
    status = true;
    super.onPause();

  }

  // setIntent makes getIntent in onResume and getDynamicLink see this newest intent. onNewMessage
  // clears the extras it handles, so the check in onResume then finds none and does not handle the
  // message twice.
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (intent != null && intent.getExtras() != null && intent.getExtras().size() > 0)
      onNewMessage(intent);
  }

  // The default Extra has no MakerMobileNotification key, so getBoolean throws and the rule runs
  // only after other code has stored true there. The notification cancelled here is the one posted
  // in onStop.
  public void onResume() {

    getDynamicLink();
    status = false;
    try {
      if (Extra.getBoolean("MakerMobileNotification")) {
        Utils.returnNotificationRule();
      }
    } catch (JSONException e) {
    }

    if (properties.getProperty("ManterEmExecucao", "false").equals("true")) {
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Utils.NOTIFICATION_ID);
    }

    if (getIntent().getExtras() != null) {
      onNewMessage(getIntent());
    }
    super.onResume();
  }


  // Dispatches on the request code. Results reach the page either through aSyncReturn
  // (execFuncOnTarget with winTarget, funName and funArgs) or through direct calls such as
  // CameraImage. Branches that send nothing leave the page unanswered.
  @SuppressLint("NewApi")
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case Consts.SCAN_REQUEST:
        if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
          CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

          // Builds the card data as one JSON text string, which the page receives as a string
          // argument. The expiry month is not zero-padded: a month of 3 produces "3/" followed by
          // the year.
          String cartao = "{\"number\" : \"" + scanResult.cardNumber + "\"";
          cartao = cartao + ", \"numberMask\": \"" + scanResult.getRedactedCardNumber() + "\"";
          cartao = cartao + ", \"name\": \"" + scanResult.cardholderName + "\"";
          cartao = cartao + ", \"expiryDate\": \"" + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\"";
          cartao = cartao + ", \"cvv\": \"" + scanResult.cvv + "\"";
          cartao += "}";

          try {
            if (!Extra.getString("onSuccess").equals("")) {
              // put(0, ...) overwrites the first slot and keeps any other preset parameters after
              // it.
              Extra.getJSONArray("onSuccessParams").put(0, cartao);
              aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onSuccess"), Extra.getJSONArray("onSuccessParams")));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

        } else {
          try {
            if (!Extra.getString("onError").equals("")) {
              Extra.getJSONArray("onErrorParams").put(0, "{}");
              aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onError"), Extra.getJSONArray("onErrorParams")));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;

      // Camera
      case Consts.CAMERA_CAPTURE:
        // The camera was asked to write to nomeImagem. If no file is there, as after a cancel,
        // nothing is sent. On success CameraImage receives one string of four comma-joined values:
        // success name, failure name, form reference and absolute path.
        File imageFile = new File(Environment.getExternalStorageDirectory(), nomeImagem);
        if (imageFile.exists()) {
          Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

          try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Re-encoding the bitmap drops its EXIF data. The rotated cases therefore leave an
            // upright file without a rotation tag, and the default case still re-encodes at
            // imageQuality.
            switch (orientation) {
              case ExifInterface.ORIENTATION_ROTATE_90:
                rotateImage(imageFile, bitmap, 90);
                break;
              case ExifInterface.ORIENTATION_ROTATE_180:
                rotateImage(imageFile, bitmap, 180);
                break;
              case ExifInterface.ORIENTATION_ROTATE_270:
                rotateImage(imageFile, bitmap, 270);
                break;
              default:
                try (OutputStream out = new FileOutputStream(imageFile.getAbsolutePath())) {
                  if (!bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out)) throw new IOException("Imagem não gravada: " + imageFile);
                }
            }
            // Reported only once the photo is written.
            executeJsOnWebView("javascript:CameraImage(\"" + Camsucess + "," + Camfail + "," + FormReference + "," + imageFile.getAbsolutePath() + "\")");
          } catch (Exception e) {
            Log.e("CameraUtils", e.toString());
          }
        }
        break;

      // Resolves the picked image's path through the MediaStore DATA column, then writes a copy to
      // the external storage root, rotated when EXIF asks. The original file is left untouched.
      case Consts.SELECT_FILE:
        if (data != null) {
          Uri selectedImage = data.getData();
          String[] filePathColumn = new String[]{MediaStore.Images.Media.DATA};
          // Calling loadInBackground directly runs the query synchronously on this thread.
          Cursor imagecursor = new CursorLoader(this, selectedImage, filePathColumn, null, null, null).loadInBackground();
          int columnIndex = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          imagecursor.moveToFirst();
          String dir = imagecursor.getString(columnIndex);
          imagecursor.close();
          File file = new File(dir);
          if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // For a picked file named IMG_1.jpg the copy is <external root>/MKR_IMG_1.jpg. Picking
            // a file with the same name again overwrites that copy.
            File auxFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "MKR_" + file.getName());

            try {
              // Failures here are only logged; the FileOutputStream below creates the file anyway.
              auxFile.createNewFile();
              auxFile.setWritable(true);
              auxFile.setReadable(true);
            } catch (Exception e) {
              Log.e("CameraUtils", e.toString());
            }

            // Opening this stream truncates auxFile. In the rotated cases rotateImage writes the
            // file through its own stream and this one closes without writing, so the rotated
            // image is what remains.
            try (OutputStream fOutputStream = new FileOutputStream(auxFile)) {
              ExifInterface exif = new ExifInterface(file.getAbsolutePath());
              int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
              switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                  rotateImage(auxFile, bitmap, 90);
                  break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                  rotateImage(auxFile, bitmap, 180);
                  break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                  rotateImage(auxFile, bitmap, 270);
                  break;
                default:
                  if (!bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, fOutputStream)) throw new IOException("Imagem não gravada: " + auxFile);
              }

              // JSONObject.quote turns the joined values into an escaped JavaScript string
              // literal.
              appView.loadUrl("javascript:CameraImage(" + JSONObject.quote(Camsucess + "," + Camfail + "," + FormReference + "," + auxFile.getAbsolutePath()) + ")");

            } catch (Exception e) {
              Log.e("CameraUtils", e.toString());
            }
          }
        }
        break;

      // Always passes the literal string "null", whatever the result code.
      case Consts.CONFIRM_RETURN:
        appView.loadUrl("javascript:showconfirmreturn(\"null\")");
        break;

      // Photo taken for a form field. The File's string form is its path, so the page receives
      // "imageRef,formRef,path".
      case Consts.CAPTURE_IMAGE_CAPTURE_CODE_FROM_FIELD:
        File f = new File(Environment.getExternalStorageDirectory(), nomeImagem);
        if (f.exists()) {
          BitmapFactory.decodeFile(f.getAbsolutePath());
          appView.loadUrl("javascript:CameraImageFromField(\"" + Imagereference + "," + FormReference + "," + f + "\")");
        }
        break;
      // Unlike SELECT_FILE, this sends the original path without copying or rotating, and only
      // when the result is RESULT_OK.
      case Consts.SELECT_FILE_FROM_FIELD:
        if (resultCode != Activity.RESULT_OK || data == null) break;
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor imagecursor = new CursorLoader(this, selectedImage, filePathColumn, null, null, null).loadInBackground();
        int columnIndex = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        imagecursor.moveToFirst();
        String dir = imagecursor.getString(columnIndex);
        imagecursor.close();
        appView.loadUrl("javascript:CameraImageFromField(" + JSONObject.quote(Imagereference + "," + FormReference + "," + dir) + ")");
        break;
      // The first entry of EXTRA_RESULTS is appended after any preset success parameters, so
      // preset ["a"] and speech "hello" give ["a","hello"]. A JSONException in the success path
      // falls back to the error callback.
      case Consts.REQ_CODE_SPEECH_INPUT:
        if (resultCode == Activity.RESULT_OK && null != data) {
          ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          try {
            aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onSuccess"), Extra.getJSONArray("onSuccessParams").put(text.get(0))));
          } catch (JSONException e) {
            try {
              aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onError"), Extra.getJSONArray("onErrorParams")));
            } catch (JSONException ee) {
              ee.printStackTrace();
            }
          }
        }
        break;

      // Shows a "Cancelado" toast whatever the result code.
      case Consts.CAPTURE_IMAGE_CAPTURE_CODE:
        Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
        break;

      // The scanned text is the only argument to BarcodeFuncSucess on FormReference. When data is
      // null, as after a cancel, the exception is swallowed and nothing is sent.
      case Consts.BARCODE:
        // QR Code
        try {
          JSONArray result = new JSONArray();
          result.put(data.getStringExtra("SCAN_RESULT"));
          aSyncReturn(getJSONTargetReturn(FormReference, BarcodeFuncSucess, result));
        } catch (Exception e) {
        }
        break;

      // AuthUtils receives the account on success or null on failure, so it handles both outcomes.
      case AuthUtils.SIGN_IN_GOOGLE:
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
          GoogleSignInAccount account = task.getResult(ApiException.class);

          // Signed in successfully
          AuthUtils.firebaseAuthWithGoogle(account);
        } catch (ApiException e) {
          // The ApiException status code indicates the detailed failure reason.
          AuthUtils.firebaseAuthWithGoogle(null);
          Log.w("SIGN_IN_GOOGLE", "Google sign in failed", e);
        }
        break;

      // GPS
      case REQUEST_CHECK_SETTINGS:
        // RESULT_OK re-runs LocationUtils.currentLocation through the bridge with the form
        // reference and the success and error names as arguments. RESULT_CANCELED sends the code
        // "-303" to the error callback instead.
        switch (resultCode) {
          case Activity.RESULT_OK:
            JSONArray reqParams = new JSONArray();
            reqParams.put(FormReference);
            reqParams.put(BarcodeFuncSucess);
            reqParams.put(BarcodeFuncError);

            try {
              bridge.exec("LocationUtils", "currentLocation", reqParams.toString());

              // When FecharAppAoObterGPS is "true", the app exits right after requesting the
              // location.
              if (properties.getProperty("FecharAppAoObterGPS").equals("true")) {
                Utils objUtils = new Utils();
                objUtils.systemExit();
              }
            } catch (Exception e) {
              Log.d("MakerMobile GPS Erro", e.getMessage());
            }
            break;

          case Activity.RESULT_CANCELED:
            try {
              JSONArray errorParams = new JSONArray();
              errorParams.put(0, "-303");
              aSyncReturn(getJSONTargetReturn(FormReference, BarcodeFuncError, errorParams));
            } catch (Exception e) {
              Log.d("MakerMobile GPS Erro", e.getMessage());
            }
            break;
          default:
            break;
        }
        break;
      // The string sent to GetFileChooser has an empty field between the failure name and the form
      // guid, as in "ok,fail,,guid,/path".
      case Consts.FILE_SELECT_CODE:
        if (resultCode != Activity.RESULT_OK || data == null) break;
        Uri returnUri = data.getData();
        final String path = FileUtils.getPath(contexto, returnUri);
        appView.loadUrl("javascript:GetFileChooser(" + JSONObject.quote(ChooserSucess + "," + Chooserfail + ",," + ChooserFormGuid + "," + path) + ")");
        break;
    }
  }

  // Copies the arguments in order into a JSONArray and calls the function named by problema on
  // currentForm.
  public static void executeshowalert(String problema, String[] argumentos, String codereq) {
    JSONArray params = new JSONArray();
    for (int x = 0; x < argumentos.length; x++) {
      params.put(argumentos[x]);
    }

    try {
      aSyncReturn(getJSONTargetReturn(currentForm, problema, params));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // Does nothing when translate is empty. An empty requestCode becomes "-1", so ("", "ok", null)
  // sends executeRequestReturn("-1,ok") and a msgError of "err" sends
  // executeRequestReturn("-1,ok,err").
  @Deprecated
  public static void executeReturnToWeb(String requestCode, String translate, String msgError) {
    if (translate != null && !translate.equals("")) {
      requestCode = (requestCode == null || requestCode.equals("") ? "-1" : requestCode);
      translate = "javascript:executeRequestReturn(\"" + requestCode + "," + translate;
      translate = (msgError != null && !msgError.equals("") ? translate + "," + msgError : translate) + "\")";
      executeJsOnWebView(translate);
    }
  }


  // JSONObject.toString yields a valid JavaScript object literal, so the object is passed inline,
  // as in execFuncOnTarget({"winTarget":"f","funName":"g","funArgs":["x"]}).
  public static void aSyncReturn(JSONObject JSONresponse) {
    executeJsOnWebView("javascript:execFuncOnTarget(" + JSONresponse + ")");
  }

  // loadUrl must run on the UI thread, so this helper can be called from any thread. Posts run in
  // the order they were made, so scripts reach the page in call order.
  public static void executeJsOnWebView(final String js) {
    appView.post(new Runnable() {
      public void run() {
        appView.loadUrl(js);
      }
    });
  }

  // ROTATE IMAGE
  public static void rotateImage(File auxFile, Bitmap bitmap, float angle) throws IOException {
    // createBitmap with the matrix returns a new bitmap whose width and height swap for 90 and
    // 270, so 4000x3000 becomes 3000x4000. The result overwrites auxFile, and an IOException is
    // thrown if compress reports failure.
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    try (OutputStream fOutputStream = new FileOutputStream(auxFile)) {
      if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, fOutputStream)) throw new IOException("Imagem não gravada: " + auxFile);
      fOutputStream.flush();
    }
  }

  // Builds the message that execFuncOnTarget receives. funArgs stays a nested array, not a string.
  public static JSONObject getJSONTargetReturn(String winTarget, String funName, JSONArray funArgs) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("winTarget", winTarget);
    json.put("funName", funName);
    json.put("funArgs", funArgs);
    return json;
  }

  // The action is the package name plus a suffix. Because the request code is always 0 and
  // FLAG_UPDATE_CURRENT is set, repeated calls return the same PendingIntent with its extras
  // refreshed.
  public static PendingIntent getPendingIntent() {
    Intent intent = new Intent(contexto, UtilsBroadcastReceiver.class);
    intent.setAction(contexto.getPackageName() + Consts.ACTION_LOCATION_UPDATES);
    return PendingIntent.getBroadcast(contexto, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {

      // LOCATION
      case Consts.PERMISSIONS_REQUEST_LOCATION:
        // Both outcomes re-run the stored bridge call with checkingPermission set. On denial,
        // Consts.isBox is cleared first.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          try {
            checkingPermission = true;
            bridge.exec(Extra.getString("service"), Extra.getString("action"), Extra.getString("args"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          try {
            Consts.isBox = false;
            checkingPermission = true;
            bridge.exec(Extra.getString("service"), Extra.getString("action"), Extra.getString("args"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;

      // CAMERA
      case Consts.PERMISSIONS_REQUEST_CAMERA:
        // On grant, storage permission is checked next, and the stored call re-runs here only if
        // Consts.isStorage is already set. Otherwise it runs from the storage result. On denial,
        // the error flow named in Extra gets an empty array.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          CameraUtils.checkStoragePermission();
          if (Consts.isStorage) {
            try {
              bridge.exec(Extra.getString("service"), Extra.getString("acaoPermission"), Extra.getString("parametrosdoFluxoPermission"));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        } else {
          JSONArray result = new JSONArray();
          try {
            aSyncReturn(getJSONTargetReturn(FormReference, Extra.getString("fluxodeerroPermission"), result));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;

      case Consts.PERMISSIONS_REQUEST_STORAGE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          try {
            bridge.exec(Extra.getString("service"), Extra.getString("acaoPermission"), Extra.getString("parametrosdoFluxoPermission"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          JSONArray result = new JSONArray();
          try {
            aSyncReturn(getJSONTargetReturn(FormReference, Extra.getString("fluxodeerroPermission"), result));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;

      // LOCATION
      case Consts.PERMISSIONS_REQUEST_LOCATION_FOR_SERVICE:
        // Starts updates on the bound service once permission is granted; nothing happens on
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          mService.requestLocationUpdates();
        }
        break;
      default:
        break;
    }
  }

  // Intents without an explicit package are ignored. Bundles with the MakerMobileNotification key
  // or from dynamic links are left alone. Other extras are cleared at once, and 10,000 ms later
  // showPushMessage receives the title, message and params. The extras captured earlier stay
  // readable after the clear. params must be JSON object text, otherwise the error is logged and
  // nothing is shown.
  public static void onNewMessage(Intent intent) {

    if (intent == null || intent.getPackage() == null)
      return;

    final Bundle extras = intent.getExtras();
    if (!extras.containsKey("MakerMobileNotification") && !extras.toString().startsWith("Bundle[{com.google.firebase.dynamiclinks")) {
      intent.replaceExtras((Bundle) null); // handled: a later resume does not show it again
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            // Cria objeto json para passar os parâmetros que serão enviados para a Mensagem
            JSONObject json = new JSONObject();
            json.put("titulo", extras.getString("title", ""));
            json.put("mensagem", extras.getString("message", ""));
            json.put("extras", new JSONObject(extras.getString("params", "{}")));

            // Passa o JSON com os parâmetros por uma função de mensagem em JS
            executeJsOnWebView("javascript:showPushMessage(" + json.toString() + ")");
          } catch (Exception e) {
            Log.d("MakerMobile", "Erro ao processar mensagem do push. " + e.getMessage());
          }
        }
      }, 10000);

    }

  }

  public void enableDebugMode(final boolean Enable) {
    runOnUiThread(new Runnable() {

      public void run() {
        // WebView's debugging switch is set on the UI thread.
        WebView.setWebContentsDebuggingEnabled(Enable);

      }
    });
  }

  //Funcao que Captura o id do recurso de uma Ativity
  public static int getResource(String TipoRecurso, String NomeRecurso) {
    // Returns 0 when no resource of that type and name exists in this package.
    return contexto.getResources().getIdentifier(NomeRecurso, TipoRecurso, contexto.getPackageName());
  }

  // The context must be an Activity. Height is the screen height times the percentage divided by
  // 100 in integer arithmetic, so 1920 at 40 gives 768. A fragment is added only when the back
  // stack is empty, so at most one is shown, and onBackPressed removes it.
  public static void fragmentCreator(final Context context, final int percentualaltura) {
    final Activity activity = (Activity) context;
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int altura = size.y;
    final int finalHeight = Math.round((altura * percentualaltura) / 100);
    FragmentManager fragmentManager = activity.getFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();

    if (fragmentManager.getBackStackEntryCount() <= 0) {
      mlUtils = new MLUtils();

      activity.runOnUiThread(new Runnable() {
        public void run() {
          FrameLayout frameLayout = activity.findViewById(getResource("id", "frame"));

          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, finalHeight);
          frameLayout.setLayoutParams(params);
        }
      });

      ft.addToBackStack(null);
      ft.replace(getResource("id", "frame"), mlUtils).commit();
    }
  }


  // Takes the text after the last slash of the link, so a link ending in "/promo/123" yields
  // "123". If a flow name is stored under "dynamicLinkFlow", top.ebfFlowExecute runs with that
  // name and ["123"]. The intent's data and extras are then cleared so a later resume does not run
  // the flow again.
  public void getDynamicLink() {
    final Intent intent = getIntent();
    FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
              @Override
              public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (pendingDynamicLinkData != null) {
                  Utils objUtils = new Utils();
                  String val = pendingDynamicLinkData.getLink().toString();
                  String[] array = val.split("/");
                  val = array[array.length - 1];
                  String nomeFlow = objUtils.getallpreferences("dynamicLinkFlow");
                  if (nomeFlow != "") {
                    JSONArray flowParams = new JSONArray();
                    flowParams.put(val);
                    executeJsOnWebView("javascript:top.ebfFlowExecute(" + JSONObject.quote(nomeFlow) + ", " + flowParams.toString() + ")");
                    intent.setData(null).replaceExtras((Bundle) null); // handled: a later resume does not run it again
                  }
                }
              }
            })
            .addOnFailureListener(this, new OnFailureListener() {
              @Override
              public void onFailure(@NonNull Exception e) {
                Log.w("AppLink", "getDynamicLink:onFailure", e);
              }
            });
  }

  // Empty callback names and empty parameter arrays mean no callback is registered, and handlers
  // that check onSuccess or onError skip sending.
  private static String getDefaultJSONExtra() {
    return "{" +
            "\"winTarget\"        : \"\", " +
            "\"onSuccess\"        : \"\", " +
            "\"onSuccessParams\"  :   [], " +
            "\"onError\"          : \"\", " +
            "\"onErrorParams\"    :   [] " +
            " }";
  }
}
