package com.dradalio.main;

import android.content.Context;

import com.dradalio.ad.AdBannerView;
import com.dradalio.ad.Base64Codec;
import com.dradalio.stats.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad server for one banner ad and shows it as an AdBannerView. The last one created is
 * AdRequester.instance, which FlushTask asks for the next ad once a banner's time is up.
 */
public final class AdRequester {
	public static AdRequester instance = null;
	/**
	 * Ads shown since init. It is sent with each request, and reset to 0 when an ad image cannot
	 * be loaded.
	 */
	public static int playCount = 0;
	private Context context;
	private int position;
	private String appId;

	/** Loads the first ad at once, on the calling (looper) thread. */
	AdRequester(Context context, int position, String appId) {
		this.context = context;
		this.position = position;
		this.appId = appId;
		instance = this;
		loadAd();
	}

	/**
	 * Requests {baseUrl}/ad/bannerva/ with Base64 of {"data":{...}}. The answer is Base64 of
	 * {"data":{"ad_id","ad_type","title","subtitle","image","url"[,"link_url"]}}; an empty or
	 * unreadable answer shows nothing.
	 */
	final void loadAd() {
		String url = AdManager.baseUrl + "/ad/bannerva/"
				+ Base64Codec.encode(buildParams().toString().getBytes());
		// The fetch runs on this thread, under fetchText's lock, so responseText holds this
		// request's answer (or null) afterwards.
		AdImageLoader loader = AdImageLoader.getInstance();
		String response;
		synchronized (loader) {
			loader.responseText = null;
			new TextFetcher(loader, url).run();
			response = loader.responseText;
		}
		if (response == null || response.equals("")) {
			return;
		}
		try {
			JSONObject ad = new JSONObject(new String(Base64Codec.decode(response)))
					.getJSONObject("data");
			String linkUrl = ad.has("link_url") ? ad.getString("link_url") : null;
			new AdBannerView(this.context, this.position, ad.getString("ad_id"),
					this.appId, ad.getString("title"), ad.getString("image"),
					ad.getString("ad_type"), ad.getString("url"), linkUrl,
					ad.getString("subtitle"));
			playCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JSONObject buildParams() {
		JSONObject jsons = new JSONObject();
		JSONObject jsond = new JSONObject();
		try {
			jsond.put("app_list_id", this.appId);
			jsond.put("market_list_id", AdManager.marketId);
			jsond.put("imei", AdManager.deviceInfo.imei);
			jsond.put("ad_type", "3");
			jsond.put("ad_position", this.position);
			jsond.put("play_count", playCount);
			jsons.put("data", jsond);
		} catch (JSONException e) {
		}
		return jsons;
	}
}
