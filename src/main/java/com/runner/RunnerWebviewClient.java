/*
 * Hosts one WebView that loads the address passed in the launching intent's "url" extra, with
 * JavaScript on, file-URL cross access off, and pinch zoom without on-screen buttons. Page alert()
 * and confirm() calls become native dialogs that cannot be dismissed, and their buttons settle the
 * pending JsResult. On destroy the view's history is cleared and a blank page is loaded before the
 * view is destroyed and the activity finishes tearing down.
 */
package com.runner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.WCH.R;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class RunnerWebviewClient extends Activity{

  // Kept so the anonymous chrome client can build its dialogs on this activity.
  private Context context;
  Intent intent;
  private WebView appView;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    WebView.setWebContentsDebuggingEnabled(false);
    setContentView(R.layout.main);
    appView = findViewById(R.id.webview1);
    appView.setWebChromeClient(new WebChromeClient(){
      // Returning true tells the WebView this handler owns the alert. The page waits until
      // result.cancel() runs from the only button, because the dialog cannot be dismissed any
      // other way.
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            result.cancel();
          }
        }).show();

        return true;
      }

      // OK confirms and the negative button cancels, so the page's confirm() receives true or
      // false. Because the dialog is not cancelable, a back press cannot leave the JsResult
      // pending.
      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            result.confirm();
          }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            result.cancel();
          }
        }).show();

        return true;
      }

    });
    appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    appView.getSettings().setBuiltInZoomControls(true);
    appView.getSettings().setDatabaseEnabled(true);
    appView.getSettings().setDisplayZoomControls(false);
    appView.setWebViewClient(new WebViewClient(){
    });
    appView.getSettings().setJavaScriptEnabled(true);
    appView.getSettings().setAllowFileAccessFromFileURLs(false);
    appView.getSettings().setAllowUniversalAccessFromFileURLs(false);

    // The caller must supply the page address under the "url" extra.
    String url = getIntent().getStringExtra("url");
    appView.loadUrl(url);

  }

  /** Called when the activity is about to be destroyed. */
  @Override
  public void onDestroy() {
    // The loaded page is replaced with a blank one before the view is released.
    appView.clearHistory();
    appView.loadUrl("about:blank");
    appView.destroy();
    super.onDestroy();

  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }
}
