/*
 * Carries out native actions for a script bridge. execute matches the action string, reads
 * positional arguments from the JSON array and returns a string, which is empty for most actions.
 * It covers Bluetooth printing over an RFCOMM socket kept in btSocket across calls, timestamped
 * entries in named shared-preference files, audio playback, dialogs, opening links, device info
 * and local notifications. Notification taps are linked through the "notificationRule" preference
 * file: createNotification stores a rule and its parameters there, and returnNotificationRule
 * later reads them, hands them to aSyncReturn and clears the file.
 */
package com.runner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends app{

  /**
   * Shared by connectBT, sendTextBt and disconnectBt. When this is null or not connected,
   * connectBT opens a new socket.
   */
  private BluetoothSocket btSocket = null;
  /**
   * Resolved once when the class loads. getDefaultAdapter returns null on devices without
   * Bluetooth.
   */
  private static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
  static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";
  /**
   * A fixed id, so each background notification replaces the previous one instead of stacking.
   */
  static final int NOTIFICATION_ID = 123456;

  public static final int REQ_CODE_SPEECH_INPUT = 1001;

  /**
   * Unknown actions fall through and return an empty string, as do actions that return nothing.
   * Only getallpreferences, isInBackground, getAppVersion and getDeviceInfo return data. Argument
   * positions are fixed per action; for example, printTextBT takes [deviceName, text].
   */
  public String execute(String action, JSONArray args) throws JSONException, IOException
  {

    if(action.equals("printTextBT")){
      printTextBT(args.get(0).toString(),args.get(1).toString());

    }
    else if(action.equals("connectBT")){
      connectBT(args.get(0).toString());

    }
    else if(action.equals("disconnectBt")){
      disconnectBt();

    }
    else if(action.equals("createsharedpreferences")){
      createsharedpreferences(args.get(0).toString(),args.get(1).toString());

    }
    else if(action.equals("startPlaying")){
      startPlaying(args.get(0).toString());

    }
    else if(action.equals("getallpreferences")){
      return getallpreferences(args.get(0).toString());

    }
    else if(action.equals("clearpreferences")){
      clearpreferences(args.get(0).toString());

    }
    else if(action.equals("systemExit")){
      systemExit();

    }
    else if(action.equals("showAlert")){
      alertshow(args.get(0).toString(),args.get(1).toString());

    }
    else if(action.equals("isInBackground")){
      return isInBackground();
    } else if (action.equals("createNotification")) {

      createNotification(args);

    } else if(action.equals("returnNotification")){
      returnNotificationRule();
    } else if(action.equals("openUrl")){
      openUrl(args.get(0).toString());
    } else if(action.equals("OpenUrlOnNewTab")){
      openUrlOnNewTab(args.get(0).toString());
    } else if(action.equals("SetHardwareAccelerated")){
      // The first argument must be a JSON boolean; a string such as "true" fails the cast.
      SetHardwareAccelerated((Boolean)args.get(0));
    } else if(action.equals("getAppVersion")) {
      return getAppVersion();
    } else if(action.equals("appBringToFront")){
      appBringToFront();
    } else if (action.equals("getDeviceInfo")){
      try {
        JSONObject deviceInfo = new JSONObject();

        String appVersion     = getAppVersion();
        int battLevel         = getBatteryPercentage();
        String manufacturer   = Build.MANUFACTURER;
        String deviceModel    = Build.MODEL;
        String osType         = "Android";
        String osVersion      = Build.VERSION.RELEASE;

        deviceInfo.put("App Version", appVersion);
        deviceInfo.put("Battery Level", battLevel);
        deviceInfo.put("Device Manufacturer", manufacturer);
        deviceInfo.put("Device Model", deviceModel);
        deviceInfo.put("OS Type", osType);
        deviceInfo.put("OS Version", osVersion);

        return deviceInfo.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if (action.equals("enableDebugMode")){
      boolean debugMode = (Boolean) args.get(0);
      enableDebugMode(debugMode);
    }

    return "";
  }

  public void appBringToFront(){
    // Targets the app activity with the launcher action and CLEAR_TOP, so activities above an
    // existing app instance are finished and that instance comes to the front.
    Intent intent = new Intent(contexto, app.class);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    contexto.startActivity(intent);
  }

  /**
   * Reads the sticky battery broadcast by registering a null receiver, which returns the last
   * ACTION_BATTERY_CHANGED intent without keeping a registration. The level is divided by the
   * scale: level 45 of scale 50 gives 0.9, which is 90 percent. The int cast truncates, so 0.987
   * becomes 98.
   */
  public static int getBatteryPercentage() {

    IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = contexto.registerReceiver(null, iFilter);

    int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
    int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

    float batteryPct = level / (float) scale;

    return (int) (batteryPct * 100);
  }

  /**
   * Connects first and then writes the text. An already connected socket is reused whatever device
   * name is passed.
   */
  public void printTextBT(String device,String print) throws IOException {

    connectBT(device);
    sendTextBt(print);
  }

  @SuppressLint("NewApi")
  public void connectBT(String device) throws IOException {

    if(btSocket==null || !btSocket.isConnected()) {

      BluetoothDevice btDevice = null;
      Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
      for(BluetoothDevice found: bonded) {

        // Picks the first bonded device whose display name matches exactly, so a device that is
        // not paired is never found.
        if(device.equals(found.getName())){

          btDevice = found;
          break;
        }
      }
      if(btDevice == null){
        throw new IOException("Dispositivo não pareado: " + device);
      }

      try {
        // Uses the first service UUID the device reports for the RFCOMM channel.
        UUID uuid = btDevice.getUuids()[0].getUuid();
        btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);

        try {
          btSocket.connect();
        } catch (IOException e) {
          e.printStackTrace();
          // After a failed connect the socket is closed, but the field keeps it. Because it is not
          // connected, the next call creates a new one.
          btSocket.close();
          throw e;
        }

      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  public void sendTextBt(String texto) throws IOException {

    OutputStream os = null;
    try {
      os = btSocket.getOutputStream();
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }

    // getBytes uses the platform default charset, which is UTF-8 on Android.
    byte[] buffer = texto.getBytes();
    try {
      os.write(buffer);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }

  public void disconnectBt(){

    if(btSocket!=null){

      try {
        btSocket.close();
        // The field is cleared only after a successful close; if close throws, the old socket
        // stays in place.
        btSocket = null;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Each call adds a new entry rather than overwriting one. The key is the current time as HHmmss
   * followed by the file's entry count, so at 14:03:07 with 2 existing entries the key is
   * "1403072".
   */
  public void createsharedpreferences(String preferencename,String data){

    SharedPreferences sharedPreferences = contexto.getSharedPreferences(preferencename,Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
    // The entry count keeps saves in the same second, or at the same time on another day, apart.
    editor.putString(sdf.format(new Date()) + sharedPreferences.getAll().size(),data);
    editor.commit();
  }

  public String getallpreferences(String preferencename){

    SharedPreferences sharedPreferences = contexto.getSharedPreferences(preferencename, Context.MODE_PRIVATE);
    Map mp = sharedPreferences.getAll();
    if(mp.size()==0){return "";}
    else
    {
      String valores = "";
      Iterator iterator = mp.entrySet().iterator();
      while(iterator.hasNext())
      {
        Map.Entry me = (Map.Entry) iterator.next();
        valores = me.getValue().toString() + "@@@" + valores;
      }
      valores = valores.substring(0,valores.length() - 3);
      return valores;
    }
  }

  public void clearpreferences(String preferencename){

    SharedPreferences sharedPreferences = contexto.getSharedPreferences(preferencename, Context.MODE_PRIVATE);
    sharedPreferences.edit().clear().commit();
  }

  public void startPlaying(String path) {

    // Each call creates its own player, which is released on completion or when preparing fails.
    // Overlapping calls therefore play at the same time.
    MediaPlayer mPlayer = new MediaPlayer();
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        stopPlaying(mp);
      }
    });
    try {
      // prepare() is synchronous and blocks the calling thread until the source is ready.
      mPlayer.setDataSource(path);
      mPlayer.prepare();
      mPlayer.start();
    } catch (IOException e) {
      Log.e("LOG_TAG", "prepare() failed");
      stopPlaying(mPlayer);
    }
  }

  private void stopPlaying(MediaPlayer mediaPlayer) {
    mediaPlayer.release();
  }

  public void systemExit(){

    int pid = android.os.Process.myPid();
    android.os.Process.killProcess(pid);
    super.onDestroy();
  }

  /**
   * Returns "true" or "false" from the shared app.status flag.
   */
  private String isInBackground(){
    return String.valueOf(app.status);
  }

  public void alertshow(String titulo,String mensagem){

    AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
    builder.setTitle(titulo);
    builder.setMessage(mensagem);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Expected args are: [0] a rule string or "null", [1] a JSON array of parameters or "null", [2]
   * title, [3] text, [4] auto-cancel, [5] ongoing, [6] notification id. The rule and parameters
   * are saved for returnNotificationRule before the notification is posted.
   */
  public void createNotification(JSONArray args) throws JSONException{

    NotificationCompat.Builder mBuilder;
    NotificationChannel notificationChannel = null;
    NotificationManager mNotifyMgr = (NotificationManager) contexto.getSystemService(NOTIFICATION_SERVICE);

    // Se o android for Oreo ou mais novo o canal de notificação é criado.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel whose id already exists does not add a second one, so this runs on
      // every call. The channel has low importance, with no sound and no vibration.
      notificationChannel = new NotificationChannel("MakerMobileChannel", contexto.getPackageName(), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setSound(null, null);
      notificationChannel.setVibrationPattern(null);
      mNotifyMgr.createNotificationChannel(notificationChannel);
    }

    try{
      mBuilder =
          new NotificationCompat.Builder(contexto)
              .setSmallIcon(getResource("drawable","ic_stat_info_outline"))
              .setContentTitle(args.getString(2))
              .setContentText(args.getString(3))
              .setAutoCancel(args.getBoolean(4))
              .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
              .setPriority(Notification.PRIORITY_MAX)
              .setOngoing(args.getBoolean(5));

      Intent resultIntent = new Intent(contexto, app.class);
      // SINGLE_TOP with CLEAR_TOP reuses a running app activity instead of starting a second one.
      // The extra marks the launch as coming from a notification.
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      resultIntent.putExtra("MakerMobileNotification", true);

      // Se o android for Oreo ou mais novo o ID do canal é atribuído a notificação.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mBuilder.setChannelId(notificationChannel.getId());
      }

      // With request code 0 and no flags, an existing matching PendingIntent is returned as it is.
      PendingIntent resultPendingIntent =
          PendingIntent.getActivity(
              contexto,
              0,
              resultIntent,
              0
          );

      mBuilder.setContentIntent(resultPendingIntent);

      SharedPreferences sharedPreferences = contexto.getSharedPreferences("notificationRule",Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();

      String notificationRule;
      if(args.getString(0).equals("null")){
        // The script's "null" text is stored as a real null. putString with null removes the key,
        // so returnNotificationRule falls back to its "null" default.
        notificationRule = null;
      }else{
        notificationRule = args.getString(0);
      }

      editor.putString("notificationRule",notificationRule);
      editor.commit();

      //Preferências para mandar parâmetros
      SharedPreferences.Editor editorParams = sharedPreferences.edit();
      ArrayList<String> notificationParams = new ArrayList<String>();
      JSONArray arrayParams;
      int i;
      if(args.get(1).toString().equals("null")){
        arrayParams = null;
      }else{
        arrayParams = args.getJSONArray(1);
      }

      if (arrayParams != null) {

        int len = arrayParams.length();

        for (i=0;i<len;i++){
          notificationParams.add(arrayParams.get(i).toString());
        }

      }

      // The parameters become a HashSet, so duplicates are dropped and their order is lost.
      Set<String> sParams = new HashSet<>(notificationParams);

      editorParams.putStringSet("notificationParams", sParams);
      editorParams.commit();

      // When app.status is false, the notification flag is also put into app.Extra.
      if(!app.status){
        app.Extra.put("MakerMobileNotification", true);
      }

      // Posting with the id of an earlier notification replaces that notification.
      mNotifyMgr.notify(args.getInt(6), mBuilder.build());
    }

    catch (Exception ex){

      throw ex;
    }
  }

  /**
   * Does nothing when the file is empty. Otherwise it reads the saved rule and parameters and
   * calls aSyncReturn only when a rule exists. The file is then cleared, whether or not a rule was
   * sent, unless a JSONException is thrown first.
   */
  public static void returnNotificationRule() throws JSONException{
    SharedPreferences sharedPreferences = contexto.getSharedPreferences("notificationRule",Context.MODE_PRIVATE);
    Map mp = sharedPreferences.getAll();

    if(mp.size()!=0) {

      // A missing rule key yields the string "null", which the check below treats as no rule.
      String notificationRule = sharedPreferences.getString("notificationRule","null");
      JSONArray arrayParams = new JSONArray();

      // Valor padrão caso nenhum parâmetro tenha sido salvo com a notificação
      Set<String> DEFAULT_PARAM = new HashSet<String>(Arrays.asList("Aplicativo aberto após exibir notificação."));
      // The one-item default applies only when the key is missing; a stored empty set is returned
      // as it is.
      Set<String> sPreferences = sharedPreferences.getStringSet("notificationParams", DEFAULT_PARAM);
      int len = sPreferences.size();
      int i;

      for(i=0;i<len;i++){
        arrayParams.put(sPreferences.toArray()[i]);
      }

      try {
        if (!notificationRule.equals("null")) {
          String targetActivity = "{00000000-0000-0000-0000-000000000000}";
          JSONObject jsonText = getJSONTargetReturn(targetActivity,notificationRule,arrayParams);
          aSyncReturn(jsonText);
        }
      } catch (JSONException je){
        throw je;
      }

      sharedPreferences.edit().clear().commit();
    }
  }

  public void openUrlOnNewTab(String URL){

    // Opens the link in a Custom Tab instead of handing it to another app.
    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
    customTabsIntent.launchUrl(contexto, Uri.parse(URL));
  }

  public void openUrl(String URL){
    try {
      Uri uri = Uri.parse(URL);
      Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
      // Lets the system choose an app for the link. Failures, such as no app being able to handle
      // it, are logged and not thrown.
      contexto.startActivity(openLink);
    } catch (Exception ex) {
      Log.e("MakerMobile", ex.getMessage().toString());
    }
  }

  /**
   * Builds the persistent low-priority notification shown while running in the background, posts
   * it under NOTIFICATION_ID and returns a fresh build of the same builder. Its action sends a
   * broadcast to UtilsBroadcastReceiver with the package-prefixed close action, which ends the
   * process.
   */
  public static Notification createNotificationforBackground() {

    NotificationCompat.Builder mBuilder;
    NotificationChannel notificationChannel = null;
    NotificationManager mNotifyMgr = (NotificationManager) contexto.getSystemService(NOTIFICATION_SERVICE);
    Intent stopReceive = new Intent(contexto, UtilsBroadcastReceiver.class);
    stopReceive.setAction(contexto.getPackageName() + Consts.ACTION_CLOSE_NOTIFICATION);
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching broadcast PendingIntent.
    PendingIntent pendingStopIntent = PendingIntent.getBroadcast(contexto, 1, stopReceive, PendingIntent.FLAG_UPDATE_CURRENT);

    // Se o android for Oreo ou mais novo o canal de notificação é criado.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationChannel = new NotificationChannel("MakerMobileChannel", contexto.getPackageName(), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setSound(null, null);
      notificationChannel.setVibrationPattern(null);
      mNotifyMgr.createNotificationChannel(notificationChannel);
    }

        mBuilder =
            new NotificationCompat.Builder(contexto)
                  .setSmallIcon(getResource("drawable", "ic_stat_info_outline"))
                  .setContentTitle("Em execução")
                  .setContentText("Toque para abrir")
                  .setAutoCancel(true)
                  .addAction(android.R.color.transparent,
                      "Sair da aplicação", pendingStopIntent)
                  .setOngoing(true)
                  .setOnlyAlertOnce(true)
                  .setSound(null)
                  .setPriority(Notification.PRIORITY_LOW);

    // Se o android for Oreo ou mais novo o ID do canal é atribuído a notificação.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mBuilder.setChannelId(notificationChannel.getId());
    }

      Intent resultIntent = new Intent(contexto, app.class);
      resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      resultIntent.putExtra("MakerMobileNotification", true);

      PendingIntent resultPendingIntent =
          PendingIntent.getActivity(
              contexto,
              0,
              resultIntent,
              PendingIntent.FLAG_UPDATE_CURRENT
          );

      mBuilder.setContentIntent(resultPendingIntent);

      mNotifyMgr.notify(NOTIFICATION_ID,mBuilder.build());

      return mBuilder.build();
  }

  /**
   * The layer type must be changed on the UI thread, so the change is posted there. appView comes
   * from app.
   */
  public void SetHardwareAccelerated(final boolean valor){

    runOnUiThread(new Runnable() {
      public void run() {

        if (valor) {
          appView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
          appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
      }
    });
  }

  public String getAppVersion(){
    try {
      // Any lookup failure gives an empty string, which getDeviceInfo passes on as the version.
      return contexto.getPackageManager().getPackageInfo( contexto.getPackageName(), 0 ).versionName;
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Returns the location updates state stored in SharedPreferences.
   * @param context The {@link Context}.
   */
  static boolean requestingLocationUpdates(Context context) {
    // Defaults to false when nothing has been stored.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
  }

  /**
   * Stores the location updates state in SharedPreferences.
   * @param requestingLocationUpdates The location updates state.
   */
  static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
    // apply() writes asynchronously, unlike the commit() calls elsewhere in this class.
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
        .apply();
  }
}
