/*
 * Rebuilds the global ad loader whenever the looper delivers a message. Every message is handled
 * the same way: it creates a new AdRequester from the owner's context, the ad position and the app
 * id, then calls release on the scheduler.
 */
package com.dradalio.main;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradalio.stats.AdManager;

final class ConfigHandler extends Handler {
	private AdSdk owner;

	public ConfigHandler(AdSdk sdk, Looper looper) {
		super(looper);
		this.owner = sdk;
	}

	@Override
	public final void handleMessage(Message message) {
		AdSdk.adLoader = new AdRequester(this.owner.context, AdSdk.adPosition,
				AdManager.appId);
		AdScheduler.getInstance().release();
	}
}
