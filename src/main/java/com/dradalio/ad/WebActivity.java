/*
 * Full-screen page that loads the URL passed in the responseURL extra in a WebView, with a spinner
 * and a text label layered over it. The URL text picks the behavior. Pages containing featureva
 * get a transparent background. Pages containing wallva prefer the cache. On both of them, the
 * back key closes the activity instead of going back. Page events, progress and downloads go to
 * AdWebViewClient, ProgressChromeClient and AdDownloadListener, which receive this activity, the
 * spinner or the label. onResume reloads the URL and unregisters any receiver left in
 * DownloadManager.receiver.
 */
package com.dradalio.ad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.remote.IAlixPay;
import com.dradalio.tool.DownLing;
import com.dradalio.tool.DownloadManager;
import com.dradalio.tool.NetUtil;

public class WebActivity extends Activity {

   WebView webView;
   WebActivity self;
   String url;
   String currentUrl;
   NotificationManager notificationManager;
   PendingIntent pendingIntent;
   Notification notification;
   LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(-1, -1);
   LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -2);
   RelativeLayout.LayoutParams matchParams = new RelativeLayout.LayoutParams(-1, -1);
   String pageState = "0";

   /** Shows a notification that opens DownLing when tapped. */
   static void showNotification(WebActivity activity, String tickerText, String title, String text) {
      // The intent targets DownLing; NEW_TASK and SINGLE_TOP let it start from a notification and
      // reuse an instance already on top.
      Intent intent = new Intent();
      intent.setClass(activity, DownLing.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.notificationManager = (NotificationManager) activity.getSystemService("notification");
      // With request code 0 and FLAG_UPDATE_CURRENT, every call updates one shared PendingIntent.
      // FLAG_IMMUTABLE stops whoever fires it from changing it.
      activity.pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      activity.notification = new Notification.Builder(activity)
            .setSmallIcon(android.R.drawable.ic_menu_upload_you_tube)
            .setTicker(tickerText)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(activity.pendingIntent)
            .build();
      // The id is fixed at 0, so each new notification replaces the previous one instead of
      // stacking.
      activity.notificationManager.notify(0, activity.notification);
   }

   /** Returns whether a package with the given name (ignoring case) is installed. */
   static boolean isPackageInstalled(WebActivity activity, String packageName) {
      String log = "InstalledPackages = " + packageName;
      // Scans every installed package and returns at the first case-insensitive match.
      for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0)) {
         if (info.packageName.equalsIgnoreCase(packageName)) {
            return true;
         }
      }
      return false;
   }

   public void onCreate(Bundle savedInstanceState) {
      // Throws if the activity is started with no extras at all; a missing responseURL alone
      // leaves url null.
      url = getIntent().getExtras().getString("responseURL");
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      self = this;
      RelativeLayout viewLoading = new RelativeLayout(this);
      viewLoading.setLayoutParams(matchParams);
      viewLoading.setGravity(Gravity.CENTER);

      RelativeLayout linerVewLoading = new RelativeLayout(this);
      linerVewLoading.setLayoutParams(matchParams);
      linerVewLoading.setGravity(Gravity.CENTER);

      TextView tvLoading = new TextView(this);
      tvLoading.setGravity(Gravity.CENTER);
      tvLoading.setTextColor(Color.BLACK);
      tvLoading.setVisibility(View.VISIBLE);
      linerVewLoading.addView(tvLoading);

      ProgressBar pbLoading = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
      RelativeLayout.LayoutParams pbLoadingLp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      pbLoadingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
      pbLoading.setLayoutParams(pbLoadingLp);
      pbLoading.setVisibility(View.VISIBLE);

      this.webView = new WebView(this);
      // fullParams is match_parent in both directions (-1).
      this.webView.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) this.fullParams));
      // With no URL, the WebView keeps its default background.
      if(url != null)
      {
    	  if(url.contains("featureva"))
    	  {
    		  this.webView.setBackgroundColor(Color.TRANSPARENT);  
    	  }else
    	  {
    		  this.webView.setBackgroundColor(AdTheme.colorLightGray); 
    	  }
      }
      
      this.webView.getSettings().setAllowFileAccess(true);
      this.webView.getSettings().setJavaScriptEnabled(true);
      if(url != null)
      {
    	  if(url.contains("wallva"))
    	  {
    		  // Wall pages use cached content when present and fall back to the network.
    		  this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
    	  }
      }

      // Exposed only where the platform lets the page call just @JavascriptInterface methods:
      // API 17 and up, in an app that targets 17 or more
      if (Build.VERSION.SDK_INT >= 17 && getApplicationInfo().targetSdkVersion >= 17) {
         WallJsBridge jsBridge = new WallJsBridge(this.webView);
         this.webView.addJavascriptInterface(jsBridge, "juziwall");
      }

      this.webView.loadUrl(url);
      this.webView.setWebViewClient(new AdWebViewClient(this, pbLoading, tvLoading));
      this.webView.setWebChromeClient(new ProgressChromeClient(tvLoading));
      this.webView.setDownloadListener(new AdDownloadListener(this));
      // The order children are added sets their z-order: the WebView at the bottom, the spinner
      // above it, and the label layer on top.
      viewLoading.addView(this.webView);
      viewLoading.addView(pbLoading);
      viewLoading.addView(linerVewLoading);
      setContentView(viewLoading);
   }

   protected void onDestroy() {
      super.onDestroy();
      if (this.webView != null) {
         // Releases the WebView's resources once the activity is torn down.
         this.webView.destroy();
      }
   }

   Integer counter = 0;

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = true;

      // Back takes this branch only when the WebView has history; otherwise the default back
      // handling runs.
      if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         System.out.println("URl ===== " + currentUrl);
         if (currentUrl != null) {
            // The non-short-circuit & evaluates all three checks every time, including the network
            // check. Going back needs a page that is neither feature nor wall and an available
            // network; otherwise the activity closes.
            if (!currentUrl.contains("featureva") & !currentUrl.contains("wallva") & NetUtil.isNetworkAvailable(this)) {
               this.webView.goBack();
            } else {
               finish();
            }
         } else {
            finish();
         }

      } else {
         result = super.onKeyDown(keyCode, event);
      }

      return result;
   }

   /**
    * Starts null; AidlServiceConnection receives this activity at field initialization, before
    * onCreate runs.
    */
   public IAlixPay payService = null;
   public ServiceConnection serviceConnection = new AidlServiceConnection(this);

   protected void onResume() {
      super.onResume();

      if (url != null) {
         // Reloads the original URL on every resume, including the first resume right after
         // onCreate's loadUrl, so pages navigated to in the meantime are left.
         if (webView != null)
            webView.loadUrl(url);
      }

      if (DownloadManager.receiver != null) {

         try {
            // Unregistering a receiver this activity did not register throws; that is caught, and
            // the static reference is cleared either way.
            this.unregisterReceiver(DownloadManager.receiver);
         } catch (Exception e) {
            e.printStackTrace();
         }
         DownloadManager.receiver = null;
      }
   }

}
