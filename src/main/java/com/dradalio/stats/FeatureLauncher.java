/*
 * Constructing one opens WebActivity on a feature URL. The app id, IMEI and market id are wrapped
 * as {"data":{…}}, Base64-encoded, appended to baseUrl/ad/featureva/ and passed as the responseURL
 * extra. Because that URL contains featureva, WebActivity shows it on a transparent background and
 * closes on back. AdManager must have been constructed first, since its deviceInfo is read here.
 */
package com.dradalio.stats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dradalio.ad.WebActivity;
import com.dradalio.ad.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds a feature URL and opens it in a WebActivity. */
public final class FeatureLauncher {
   public FeatureLauncher(Context c) {
      String adUrl = AdManager.baseUrl + "/ad/featureva/"
            + Base64Codec.encode(buildFeatureParams().toString().getBytes());
      Intent it = new Intent();
      it.setPackage(null);
      it.setClass(c, WebActivity.class);
      Bundle b = new Bundle();
      b.putString("responseURL", adUrl);
      it.putExtras(b);
      try {
         // If starting the activity fails, the exception is logged and nothing opens.
         c.startActivity(it);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static JSONObject buildFeatureParams() {
      JSONObject jsons = new JSONObject();
      JSONObject jsond = new JSONObject();
      try {
         jsond.put("app_list_id", AdManager.appId);
         jsond.put("imei", AdManager.deviceInfo.imei);
         jsond.put("market_list_id", AdManager.marketId);
         jsons.put("data", jsond);
      } catch (JSONException e) {
      }
      return jsons;
   }
}
