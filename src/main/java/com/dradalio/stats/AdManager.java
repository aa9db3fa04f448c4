/*
 * Starts the SDK from a Context. It records the context and device info, reads JUZI_APPID and
 * MARKET_ID from the manifest meta-data and prepares a data folder on external storage. It then
 * launches ActionTask, uploads stored page-view data from the calling thread, and finally launches
 * InitTask. State lives in public static fields that the tasks, FeatureLauncher and other classes
 * read, so a second construction overwrites it for all of them. buildInitParams and
 * buildActionParams assemble the JSON the tasks send.
 */
package com.dradalio.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dradalio.main.AdScheduler;
import com.dradalio.ad.Base64Codec;
import com.dradalio.main.DeviceInfo;
import com.dradalio.tool.DownloadDb;
import com.dradalio.tool.LocalStore;
import com.dradalio.tool.NetUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdManager — SDK entry point.
 *
 * Lifecycle:
 * 1. Reads AndroidManifest meta-data (JUZI_APPID, MARKET_ID)
 * 2. Starts ActionTask — uploads cached action data
 * 3. Uploads stored PV data
 * 4. Starts InitTask — sends the init request
 * 5. Provides static factory methods for building HTTP request payloads
 */
public final class AdManager {
   public static boolean initialized = false;
   /**
    * Cleared to null by InitTask.
    */
   public static String pendingAdId = null;
   public static String appId, marketId;
   /**
    * Prefix for every request URL built by the tasks and by FeatureLauncher.
    */
   public static String baseUrl = "http://api.example";
   public static Boolean enabled = true;
   public static Context appContext = null;
   public static int retryCount = 0;
   public static DeviceInfo deviceInfo;
   /**
    * Written by ActionTask on its own thread.
    */
   String actionData;
   DownloadDb actionDb;
   /**
    * Number of page views still kept locally after the last upload attempt; 0 after a successful
    * upload.
    */
   public static int pvCount = 0;
   private String pvData;

   /**
    * Initialization sequence:
    * 1. Collect device info
    * 2. Read stored PV data (LocalStore.read)
    * 3. Parse meta-data (JUZI_APPID, MARKET_ID) from AndroidManifest
    * 4. Create the data folder and db file if a storage path is available
    * 5. Start ActionTask (uploads cached action data)
    * 6. If PV data exists, upload it via AdScheduler
    * 7. Start InitTask (init request)
    */
   public AdManager(Context c) {
      appContext = c;
      deviceInfo = new DeviceInfo(c);
      // Stored page-view data as a JSON array string; null or empty means there is nothing to
      // upload.
      this.pvData = LocalStore.read(c);

      try {
         ApplicationInfo appInfo = c.getPackageManager()
               .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
         Bundle b = appInfo.metaData;
         // If the meta-data or JUZI_APPID is missing, this throws and the outer catch logs it, so
         // appId and marketId keep their earlier values.
         appId = b.get("JUZI_APPID").toString();
         try {
            // If only MARKET_ID is missing, the fallback below is used instead.
            marketId = b.get("MARKET_ID").toString();
         } catch (Exception e) {
            marketId = "juzi"; // fallback market id
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      Log.e("version ", "version =================1.1.0=====================");
      // Create data folder and db file if a storage path is available
      if (NetUtil.getSdCardPath() != "null") {
         File dataDir = new File(NetUtil.getSdCardPath() + "/JuZiAD");
         File dbFile = new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiAD.db");
         // The folder and the empty db file are created only when absent and are left alone on
         // later runs.
         if (!dataDir.exists()) dataDir.mkdirs();
         if (!dbFile.exists()) {
            try {
               dbFile.createNewFile();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      // Start action upload thread
      Thread actionThread = new Thread(new ActionTask(this));
      // ActionTask runs alongside the page-view upload below and alongside InitTask.
      actionThread.start();

      // Upload stored PV data if available
      if (this.pvData != null && !this.pvData.equals("")) {
         JSONObject jsons = new JSONObject();
         try {
            // If the stored text is not a JSON array, jsons stays empty and {} is still sent, and
            // pvCount is left unchanged.
            JSONArray jarray = new JSONArray(this.pvData);
            jsons.put("data", jarray);
         } catch (JSONException e1) {
            e1.printStackTrace();
         }
         String apv = "jpv = " + jsons.toString();
         String response = AdScheduler.getInstance()
               .fetchText(AdManager.baseUrl + "/id/pv/"
                     + Base64Codec.encode(jsons.toString().getBytes()));

         // Reset PV data once the server took it ("000"); else new views go after the kept ones
         if ("000".equals(response)) {
            AdManager.this.pvData = null;
            LocalStore.save("", c);
            AdManager.pvCount = 0;
         } else if (jsons.has("data")) {
            // For example, three stored views and a failed upload leave pvCount at 3.
            AdManager.pvCount = jsons.optJSONArray("data").length();
         }
      }

      // Reset initialized flag
      if (AdManager.initialized) {
         AdManager.initialized = false;
      }
      Thread initThread = new Thread(new InitTask(this));
      initThread.start();
   }

   /** Build init request payload. Sends device info, app ID, market ID to {baseURL}/id/init/ */
   static JSONObject buildInitParams() {
      // Wraps the fields under a single data key: {"data":{"app_list_id":…, …}}.
      JSONObject jsons = new JSONObject();
      JSONObject jsond = new JSONObject();
      try {
         jsond.put("app_list_id", AdManager.appId);
         jsond.put("market_list_id", AdManager.marketId);
         jsond.put("imei", AdManager.deviceInfo.imei);
         jsond.put("imsi", AdManager.deviceInfo.imsi);
         jsond.put("sdk", AdManager.deviceInfo.sdk);
         jsond.put("release", AdManager.deviceInfo.release);
         jsond.put("brand", AdManager.deviceInfo.brand);
         jsond.put("model", AdManager.deviceInfo.model);
         jsond.put("stropt", AdManager.deviceInfo.operator);
         jsond.put("nettype", AdManager.deviceInfo.netType);
         jsons.put("data", jsond);
      } catch (JSONException e) {
      }
      return jsons;
   }

   /** Build action report payload. Sends the cached action data as app_list_id to {baseURL}/id/action/ */
   static JSONObject buildActionParams(String action) {
      JSONObject jsons = new JSONObject();
      JSONObject jsond = new JSONObject();
      try {
         // The action string goes in the app_list_id slot in place of appId, and type is fixed at
         // 1.
         jsond.put("app_list_id", action);
         jsond.put("market_list_id", AdManager.marketId);
         jsond.put("imei", AdManager.deviceInfo.imei);
         jsond.put("sdk", AdManager.deviceInfo.sdk);
         jsond.put("release", AdManager.deviceInfo.release);
         jsond.put("brand", AdManager.deviceInfo.brand);
         jsond.put("model", AdManager.deviceInfo.model);
         jsond.put("stropt", AdManager.deviceInfo.operator);
         jsond.put("nettype", AdManager.deviceInfo.netType);
         jsond.put("imsi", AdManager.deviceInfo.imsi);
         jsond.put("type", "1");
         jsons.put("data", jsond);
      } catch (JSONException e) {
      }
      return jsons;
   }
}
