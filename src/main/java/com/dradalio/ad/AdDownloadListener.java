package com.dradalio.ad;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.dradalio.stats.AdManager;
import com.dradalio.tool.DownloadManager;

/**
 * 网页中的下载交给DownloadManager（一次一个，已有下载在进行时忽略）。
 * 记录的appid为本应用的AdManager.appId（与其他请求的app_list_id相同），安装后由ActionTask上报
 */
final class AdDownloadListener implements DownloadListener {
	private WebActivity activity;

	AdDownloadListener(WebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		if (!DownloadManager.running) {
			new DownloadManager().start(this.activity, url,
					URLUtil.guessFileName(url, contentDisposition, mimetype),
					contentLength, AdManager.appId, false);
		}
	}
}
