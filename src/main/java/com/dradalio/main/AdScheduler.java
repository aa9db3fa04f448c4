package com.dradalio.main;

/**
 * Hands out the shared AdImageLoader, and asks for the next banner ad on the SDK's looper thread.
 */
public final class AdScheduler {
	public static AdLoader getInstance() {
		return AdImageLoader.getInstance();
	}

	/**
	 * Runs FlushTask on AdSdk's looper thread, so that the next AdBannerView can build its dialog
	 * there.
	 */
	public static void refreshAd() {
		AdSdk.handler.post(new FlushTask());
	}
}
