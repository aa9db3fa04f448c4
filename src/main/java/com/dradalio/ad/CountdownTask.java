/*
 * Counts a shown banner's display time in one-second steps on its own thread. When
 * AdSdk.refreshInterval is reached, it cancels the banner's dialog and asks AdScheduler for a new
 * ad.
 */
package com.dradalio.ad;

import android.content.Context;

import com.dradalio.main.AdScheduler;
import com.dradalio.main.AdSdk;
import com.dradalio.stats.AdManager;

final class CountdownTask implements Runnable //负责展示计时
{
	/**
	 *广告类
	 */
	private AdBannerView banner;
	/**
	 * 上下文
	 */
	private final Context context;
	
	/**
	 * 初始化广告倒计时
	 * @param banner
	 * @param context
	 */
	CountdownTask(AdBannerView banner, Context context) {
		this.banner = banner;
		this.context = context;
	}
	
	/**
	 * 监控广告展示时间，到时刷新
	 */
	@Override
	public final void run() {
		// The loop ends once shown or AdManager.enabled is false. elapsed is compared with ==, so
		// an interval below 1 is never reached.
		while (this.banner.shown & AdManager.enabled) {
			this.banner.elapsed += 1;//单位1秒
			if (this.banner.elapsed == AdSdk.refreshInterval) {	//到达广告刷新时间
				if(this.banner.dialog!=null)
				{
					this.banner.dialog.cancel();
				}
				this.banner.elapsed = 0;//计数清0
				this.banner.shown = false;
				AdScheduler.refreshAd();	//发起请求
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
