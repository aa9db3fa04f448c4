/*
 * Makes the touched list row the active task and starts its download, unless a download is running
 * or the row has no name, in which case a toast asks for a pause first. Every touch phase
 * refreshes the list. Returning true consumes the gesture, so the row keeps receiving events after
 * ACTION_DOWN.
 */
package com.dradalio.tool;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * 列表监听
 */
final class ItemTouchListener implements View.OnTouchListener {
    private DownLing ling;
    private final int index;

    /**
     * 构造方法
     * @param downLing 下载界面对象
     * @param position 列表位置
     */
    ItemTouchListener(DownLing downLing, int position) {
        ling = downLing;
        index = position;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ling.adapter.notifyDataSetChanged(); // 将列表中的文字变成灰黑色

                break;
            case MotionEvent.ACTION_UP:
                ling.adapter.notifyDataSetChanged(); // 将列表中的文字变成灰黑色
                // 当文件名称不为空并且当前没有下载的时候
                if (ling.names[index] != null & !DownloadManager.running) {
                    // Sets offset so that currentIndex - offset equals index. For example,
                    // currentIndex 5 and index 2 give offset 3, which makes row 2 the active row
                    // for the adapter and the button listener.
                    ling.offset = ling.currentIndex - index;
                    ling.button.setText(ling.startText);
                    new DownloadManager().start(ling.context, ling.urls[ling.currentIndex - ling.offset], ling.names[ling.currentIndex - ling.offset], ling.lengths[ling.currentIndex - ling.offset], ling.appIds[ling.currentIndex - ling.offset], false);
                } else {
                    // 请暂停当前文件，才可以点击列表启动新的任务
                    Toast.makeText(ling.getApplicationContext(), "请先暂停当前下载文件", Toast.LENGTH_SHORT).show();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                ling.adapter.notifyDataSetChanged(); // 将列表中的文字变成灰黑色
                break;
        }
        return true;
    }

}
