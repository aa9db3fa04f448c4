package com.dradalio.ad;

import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.dradalio.tool.DownloadManager;

/**
 * 网页中的下载交给DownloadManager（一次一个，已有下载在进行时忽略）。
 * 下载地址的appid参数作为广告appid记录，安装后由ActionTask上报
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
					contentLength, Uri.parse(url).getQueryParameter("appid"), false);
		}
	}
}
