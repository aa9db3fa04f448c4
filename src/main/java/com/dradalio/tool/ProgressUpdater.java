package com.dradalio.tool;

import android.widget.TextView;

/**
 * 记录进度
 */
final class ProgressUpdater implements Runnable {
    private DownLing ling;
    private final TextView progressView;

    /**
     * 构造方法
     * @param downLing
     * @param view
     */
    ProgressUpdater(DownLing downLing, final TextView view) {
        ling = downLing;
        progressView = view;
    }

    /**
     * 刷新
     */
    @Override
    public final void run() {
        // Runs off the UI thread until DownloadManager.running is cleared; an interrupt does not
        // end the loop. Each pass copies statusText into the active row's status. The view
        // update is posted through the handler because views may only be touched on the UI thread.
        while (DownloadManager.running) {
            try {
                ling.statusTexts[ling.currentIndex - ling.offset] = com.dradalio.tool.DownloadManager.statusText;
                ling.handler.post(new ProgressTextUpdater(progressView));
                // 每两秒更新一次statusText
                Thread.sleep(2000);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
