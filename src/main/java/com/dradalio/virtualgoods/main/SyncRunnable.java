/*
 * Walks the owned goods once and builds two things from them: a JSON array of objects with vgid
 * and ownercnt for VirtualGoodsApi.submitGoods, and a Bundle keyed by id. It then calls
 * submitGoods and sets the Bundle as the activity result. Finally it raises resultSet, dismisses
 * the spinner and finishes the activity. With no owned goods, it submits an empty array and
 * returns an empty result.
 */
package com.dradalio.virtualgoods.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the owned goods to the ad server, then closes the activity with their counts
 * (vgid -> count) as its result. Runs on a background thread behind the sync spinner.
 */
final class SyncRunnable implements Runnable {
	private final TheAdVirtualGoods goods;
	private final ProgressDialog dialog;

	SyncRunnable(TheAdVirtualGoods goods, ProgressDialog dialog) {
		this.goods = goods;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		JSONArray owned = new JSONArray();
		Bundle bundle = new Bundle();
		for (int i = 0; i < goods.ownerCount; i++) {
			JSONObject item = new JSONObject();
			// A JSONException here is only printed. The object is still appended to the array,
			// whatever fields were put before the failure.
			try {
				item.put("vgid", goods.ownerIds[i]);
				item.put("ownercnt", goods.ownerCounts[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			owned.put(item);
			// The key is the id turned into text, and the value is stored with putString. Id 1
			// with count "1" becomes the extra "1" -> "1", which is what the goods test reads with
			// getStringExtra.
			bundle.putString("" + goods.ownerIds[i], goods.ownerCounts[i]);
		}
		VirtualGoodsApi.submitGoods(owned);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		goods.setResult(GoodsResult.resultCode, intent);
		// The static flag is raised only after setResult, so it never marks a finish that has no
		// result set.
		TheAdVirtualGoods.resultSet = true;
		dialog.dismiss();
		goods.finish();
	}
}
