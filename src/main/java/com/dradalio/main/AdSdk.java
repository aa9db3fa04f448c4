package com.dradalio.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.HandlerThread;
import android.view.Gravity;

/**
 * Banner settings read by AdBannerView and CountdownTask, and the banner bootstrap: a new AdSdk
 * starts a looper thread whose ConfigHandler creates the AdRequester that loads the first ad.
 */
public final class AdSdk {
	/** Banner background; when null, backgroundResId or the bundled image is used. */
	public static Drawable backgroundDrawable = null;
	/** Background resource id, used when non-zero. */
	public static int backgroundResId = 0;
	public static int textSize = 15;
	/** Text shadow radius, dx and dy. */
	public static float shadowRadius = 1;
	public static float shadowDx = 1;
	public static float shadowDy = 1;
	/** Text shadow colour. */
	public static int shadowColor = 0xffffffff;
	public static int textColor = 0xff000000;
	/** Window gravity of the banner; 100 takes gravity and offsets from AdTheme. */
	public static int adPosition = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	/** Seconds an ad stays before the next one is asked for. */
	public static int refreshInterval = 30;
	static AdRequester adLoader;
	static ConfigHandler handler;
	Context context;

	public AdSdk(Context context) {
		this.context = context;
		HandlerThread thread = new HandlerThread("AdSdk");
		thread.start();
		handler = new ConfigHandler(this, thread.getLooper());
		handler.sendEmptyMessage(0);
	}
}
