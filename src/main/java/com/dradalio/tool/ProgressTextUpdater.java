package com.dradalio.tool;

import android.widget.TextView;

/**
 * 在UI线程中把当前下载进度写到状态文字上
 */
final class ProgressTextUpdater implements Runnable {
    private final TextView progressView;

    ProgressTextUpdater(final TextView view) {
        progressView = view;
    }

    @Override
    public final void run() {
        progressView.setText(DownloadManager.statusText);
    }
}
