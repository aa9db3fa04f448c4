/*
 * Empties AdView.instance of all views and marks Banner as not visible.
 */
package com.dradalio.ad;

final class BannerRemover implements Runnable //移除Banner
{
	@Override
	public final void run() {
		AdView.instance.removeAllViews();//移除所有
		Banner.visible = false;//不可视
	}
}
