/*
 * Handles touches on the DownLing button that starts or pauses the active download. On release,
 * the active row index currentIndex - offset is checked against urls, and the screen closes with a
 * toast when the index is out of range or the row has no URL. Otherwise, with nothing running, a
 * DownloadManager starts for that row; with a download running, it is stopped and its row is saved
 * in JuZiDown.db under the key offset. Returning false leaves the event to the button's own
 * handling.
 */
package com.dradalio.tool;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dradalio.ad.AdTheme;

import java.io.File;

/**
 * 下载监听
 */
final class DownLingTouchListener implements View.OnTouchListener {
    private DownLing ling;

    /**
     * 构造方法
     * @param ling
     */
    DownLingTouchListener(DownLing ling) {
        this.ling = ling;
    }

    /**
     * Touch事件触发
     */
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Press shows colorGrayMid and release shows 0x80737173, both with
                // ling.singleStyle.
                ling.button.setBackgroundDrawable(ColorUtil.createDrawable(AdTheme.colorGrayMid, 0, Color.TRANSPARENT, ling.singleStyle));
                break;
            case MotionEvent.ACTION_UP:
                ling.button.setBackgroundDrawable(ColorUtil.createDrawable(0x80737173, 0, Color.TRANSPARENT, ling.singleStyle));
                // 正在下载的那个文件的标示
                final String currentLog = "mainlist ========== " + ling.currentIndex;
                // 开始的位置
                final String offsetLog = "lists ========= " + ling.offset;
                // currentIndex - offset is the active row's index into the per-row arrays. Only
                // urls is bounds-checked, so names, lengths, appIds and statusTexts must be
                // at least as long.
                if (ling.currentIndex - ling.offset >= ling.urls.length || ling.currentIndex - ling.offset < 0) {
                    Toast.makeText(ling.getApplicationContext(), "无法获取连接，请重新启动", 1000).show();
                    // break leaves the switch, so nothing runs after finish.
                    ling.finish();
                    break;
                } else if (null == ling.urls[ling.currentIndex - ling.offset]) {
                    Toast.makeText(ling.getApplicationContext(), "没有下载文件", 1000).show();
                    ling.finish();
                    break;
                }
                if (!DownloadManager.running) {// 如果不存在下载内容
                    ling.adapter.notifyDataSetChanged(); // 将列表刷新
                    ling.button.setText(ling.startText);
                    // All five arguments use the same row index, so urls, names, lengths and
                    // appIds must line up entry for entry.
                    new DownloadManager().start(ling.context, ling.urls[ling.currentIndex - ling.offset], ling.names[ling.currentIndex - ling.offset], ling.lengths[ling.currentIndex - ling.offset], ling.appIds[ling.currentIndex - ling.offset], false);
                } else {// 如果存在下载内容，就将设置中断，并记录下载的位置，并删除原数据，把这个数据添加进去。
                    ling.adapter.notifyDataSetChanged(); // 将列表刷新
                    // Pausing: clear the running flag, then drop the connection, then rewrite the
                    // record.
                    DownloadManager.running = false; // 先清除标志：断开连接时读线程醒来即停止，不把未完的文件当作完成
                    if (null != DownloadManager.connection) {
                        DownloadManager.connection.disconnect();
                    }
                    // 下载记录存放的的地方
                    final File downFile = new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db");
                    // A new DownloadDb is opened on each pause and closed right after the write,
                    // at a path under NetUtil.getSdCardPath.
                    ling.downloadDb = new DownloadDb(downFile);
                    // Deleting first keeps one row per key, since insertAd only appends.
                    ling.downloadDb.deleteAd(ling.offset + ""); // 删除原数据
                    // With DownloadDb.insertAd's order, names go to responsePic, urls to
                    // isfinish and statusTexts to fileLength.
                    ling.downloadDb.insertAd(ling.offset + "", ling.lengths[ling.currentIndex - ling.offset], ling.names[ling.currentIndex - ling.offset], ling.urls[ling.currentIndex - ling.offset], ling.statusTexts[ling.currentIndex - ling.offset],
                            ling.appIds[ling.currentIndex - ling.offset]);
                    ling.downloadDb.close();
                    // The label is set to pauseText here and to startText when a download starts.
                    ling.button.setText(ling.pauseText);
                }
                break;
        }
        return false;
    }

}
