package com.dradalio.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dradalio.main.AdScheduler;

/**
 * 广告栏监听器
 *
 */
final class BannerClickListener implements View.OnClickListener {
	/**
	 * 广告栏
	 */
	private AdBannerView banner;
	/**
	 * 上下文
	 */
	private final Context context;
	
	/**
	 * 初始化广告监听 在点击广告条的时候触发此事件
	 * @param banner 广告条
	 * @param context 上下文
	 */
	BannerClickListener(AdBannerView banner, Context context) {
		this.banner = banner;
		this.context = context;
	}
	
	/**
	 * 监听事件
	 */
	@Override
	public final void onClick(View v) {
		try {
			// Clicks open the ad only when context is an Activity. Otherwise they are ignored. Any
			// exception from show is only printed.
			if (context != null && context instanceof Activity) {
				AdScheduler.getInstance().show((Activity) context, banner.type, banner.url, banner.adId, banner.apkId, banner.titleId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
