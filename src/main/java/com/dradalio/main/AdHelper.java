/*
 * Static entry points that forward to VirtualGoodsApi, AdManager, WallLauncher and
 * FeatureLauncher. The two init methods that build an AdManager or a FeatureLauncher keep no
 * reference to it, so any effect comes from those constructors.
 */
package com.dradalio.main;

import android.content.Context;

import com.dradalio.stats.AdManager;
import com.dradalio.stats.FeatureLauncher;
import com.dradalio.virtualgoods.main.VirtualGoodsApi;
import com.dradalio.virtualgoods.main.WallLauncher;

public final class AdHelper {
	/**
	 * Public, static and mutable: any caller can change these values for the whole process.
	 */
	public static int sdkVersion = 339;
	public static boolean debugEnabled = false;

	public static String getVirtualGoodsToken() {
		return VirtualGoodsApi.requestUserInfo();
	}

	public static String queryVirtualGoods(Context context, int amount,
			String name) {
		return VirtualGoodsApi.charge(context, amount, name);
	}

	public static void initAdSettings(Context context) {
		new AdManager(context);
	}

	public static void initVirtualGoods(Context context) {
		WallLauncher.launch(context);
	}

	public static void initAdLauncher(Context context) {
		new FeatureLauncher(context);
	}
}
