/*
 * Opens the ad wall. launch builds a URL from AdManager.baseUrl, the wall path and the Base64 of
 * the identifier JSON from buildJson, then starts WebActivity with that URL in the "responseURL"
 * extra. A failed startActivity is printed and otherwise ignored.
 */
package com.dradalio.virtualgoods.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dradalio.ad.WebActivity;
import com.dradalio.stats.AdManager;
import com.dradalio.main.AdHelper;
import com.dradalio.ad.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallLauncher {
  public static void launch(Context context) {
    String url = new StringBuilder(String.valueOf(AdManager.baseUrl)).append("/ad/wallva/").append(Base64Codec.encode(buildJson().toString().getBytes())).toString();
    String log = new StringBuilder("goleurl == ").append(url).toString();
    Intent intent = new Intent();
    intent.setPackage(null);
    intent.setClass(context, WebActivity.class);
    Bundle extras = new Bundle();
    extras.putString("responseURL", url);
    intent.putExtras(extras);
    try {
      context.startActivity(intent);
      boolean debugEnabled = AdHelper.debugEnabled;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Wraps the app, device and market identifiers in {"data": {...}}; if a put throws, the partly
   * filled object is returned as it stands.
   */
  private static JSONObject buildJson() {
    JSONObject data = new JSONObject();
    JSONObject request = new JSONObject();
    try {
      data.put("app_list_id", AdManager.appId);
      data.put("imei", AdManager.deviceInfo.imei);
      data.put("market_list_id", AdManager.marketId);
      request.put("data", data);
    } catch(JSONException e) {
    }
    return request;
  }
}
