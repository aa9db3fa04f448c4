/*
 * Resizes AdView.banner to AdView.instance's current width and a fixed 50-pixel height, and does
 * nothing when there is no banner.
 */
package com.dradalio.ad;

import android.widget.RelativeLayout;

final class BannerSizeUpdater implements Runnable 
{
	@Override
	public final void run() 
	{
		if (AdView.banner != null) {
			AdView.banner.setLayoutParams(
					new RelativeLayout.LayoutParams(
							AdView.instance.getWidth(),
							50));//相对布局参数
		}
	}
}
