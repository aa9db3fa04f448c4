package com.dradalio.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * What the SDK asks of its shared loader (AdImageLoader): ad images by id, text requests, and
 * opening an ad.
 */
public interface AdLoader {
	Bitmap loadBitmap(String url, String id, Context context);

	Bitmap loadBitmapWithSuffix(String url, String id, Context context,
			String landingUrl);

	String fetchText(String url);

	void release();

	void show(Activity context, String type, String url, String id,
			String name, String m_Url);

	Bitmap loadCachedBitmap(String url, String id, Context context);

	Bitmap loadCachedBitmapWithSuffix(String url, String id, Context context,
			String linkurl);
}
