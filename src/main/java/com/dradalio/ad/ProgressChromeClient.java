package com.dradalio.ad;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 网页加载进度：以百分比写在加载提示上
 */
final class ProgressChromeClient extends WebChromeClient {
	private TextView progressText;

	ProgressChromeClient(TextView progressText) {
		this.progressText = progressText;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		this.progressText.setText(newProgress + "%");
	}
}
