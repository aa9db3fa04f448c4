package com.dradalio.ad;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 网页加载监听：记下当前网址(WebActivity.currentUrl，返回键据此判断)，加载时显示进度，加载完隐藏
 */
final class AdWebViewClient extends WebViewClient {
	private WebActivity activity;
	private ProgressBar progressBar;
	private TextView progressText;

	AdWebViewClient(WebActivity activity, ProgressBar progressBar, TextView progressText) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.progressText = progressText;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		this.activity.currentUrl = url;
		this.progressBar.setVisibility(View.VISIBLE);
		this.progressText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		this.progressBar.setVisibility(View.GONE);
		this.progressText.setVisibility(View.GONE);
	}
}
