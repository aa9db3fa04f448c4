/*
 * Builds each row of the download task list from the parallel arrays of a DownLing screen: row i
 * shows the label 任务 i+1, names[i] and statusTexts[i] beside an icon. Every getView call creates a
 * new row instead of reusing convertView, so notifyDataSetChanged rebuilds rows from the current
 * DownLing fields. The active row is the one at currentIndex - offset; its status is red and its
 * icon depends on DownloadManager.running. The row count is ling.count, so names and statusTexts
 * need at least that many entries.
 */
package com.dradalio.tool;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradalio.ad.AdTheme;

/**
 * 下载列表的适配器
 */
final class DownLingAdapter extends BaseAdapter {
    private DownLing ling;

    /**
     * 构造方法
     * @param downLing
     */
    DownLingAdapter(DownLing downLing) {
        ling = downLing;
    }

    /**
     * 获取列表个数
     */
    @Override
    public final int getCount() {
        return ling.count;
    }

    /**
     * Items are never looked up through the adapter: getItem returns null and getItemId returns 0
     * for every position.
     */
    @Override
    public final Object getItem(final int position) {
        return null;
    }

    @Override
    public final long getItemId(final int position) {
        return 0;
    }

    /**
     * 初始化列表item
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final RelativeLayout rowLayout = new RelativeLayout(ling.context);
        // Background example for count 4: row 0 is white with firstStyle, row 1 plain 0xFFC3D5E6,
        // row 2 plain white, and row 3 0xFFC3D5E6 with lastStyle. A lone row gets singleStyle
        // instead.
        if (ling.count == 1) {
            rowLayout.setBackgroundDrawable(ColorUtil.createDrawable(AdTheme.colorWhite, 0, Color.BLACK, ling.singleStyle));
        } else if ((position + 2) % 2 == 0) { // 偶数
            if (position == 0) {
                rowLayout.setBackgroundDrawable(ColorUtil.createDrawable(AdTheme.colorWhite, 0, Color.BLACK, ling.firstStyle));
            } else if (position == ling.count - 1) { // 最有一个
                rowLayout.setBackgroundDrawable(ColorUtil.createDrawable(AdTheme.colorWhite, 0, Color.BLACK, ling.lastStyle));
            } else {
                rowLayout.setBackgroundColor(AdTheme.colorWhite);
            }
        } else {
            if (position == ling.count - 1) { // 最有一个
                rowLayout.setBackgroundDrawable(ColorUtil.createDrawable(0xFFC3D5E6, 0, Color.BLACK, ling.lastStyle));
            } else {
                rowLayout.setBackgroundColor(0xFFC3D5E6);
            }
        }
        DownLing.setupRow(ling, rowLayout, position);
        final LinearLayout rowContent = new LinearLayout(ling.context);
        rowContent.setOrientation(LinearLayout.HORIZONTAL);

        rowContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        final ImageView appIcon = new ImageView(ling.context);
        appIcon.setImageBitmap(ling.waitIcon.getBitmap());
        // These sizes are raw pixels: a 65 by 65 icon with 10 pixels of padding on each side.
        appIcon.setLayoutParams(new LinearLayout.LayoutParams(65, 65));
        appIcon.setPadding(10, 10, 10, 10);
        rowContent.addView(appIcon);
        final LinearLayout textColumn = new LinearLayout(ling.context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // 列表为：该文件属于几个任务 某某文件正在下载
        final TextView mainList = new TextView(ling.context);
        mainList.setTextSize(12);
        mainList.setTextColor(AdTheme.colorGrayMid);
        // Labels are one-based: position 0 shows 任务1.
        mainList.setText("任务" + (position + 1));
        mainList.setPadding(0, 5, 0, 0);
        textColumn.addView(mainList);
        final TextView listContext = new TextView(ling.context);
        listContext.setTextSize(15);
        listContext.setTextColor(Color.BLACK);
        listContext.setPadding(0, 0, 10, 0);
        listContext.setText(ling.names[position]);
        // The name area is always two lines tall, even for a short name.
        listContext.setLines(2);
        textColumn.addView(listContext);
        final TextView listStatus = new TextView(ling.context);
        listStatus.setTextSize(13);
        listStatus.setTextColor(AdTheme.colorGrayMid);
        listStatus.setText(ling.statusTexts[position]);
        listStatus.setPadding(0, 0, 0, 5);
        textColumn.addView(listStatus);
        // A negative or out-of-range currentIndex - offset simply matches no row, so every status
        // stays grey.
        if (position == ling.currentIndex - ling.offset) {
            listStatus.setTextColor(AdTheme.colorRed);
        } else {
            listStatus.setTextColor(AdTheme.colorGrayMid);
        }
        // 状态为正在下载
        if (position == ling.currentIndex - ling.offset) {
            if (DownloadManager.running) {
                ling.markRunning(listStatus);
                // 已完成的显示完成图标，其余显示下载中图标
                if (ling.statusTexts[position] != null) {
                    // equals is called on the status rather than on the literal, so the null check
                    // just above must come first.
                    if (ling.statusTexts[position].equals("已完成")) {
                        appIcon.setImageBitmap(ling.doneIcon.getBitmap());
                    } else {
                        appIcon.setImageBitmap(ling.downloadingIcon.getBitmap());
                    }
                } else {
                    appIcon.setImageBitmap(ling.downloadingIcon.getBitmap());
                }
            } else {
                // 已完成的显示完成图标，其余显示等待图标
                if (ling.statusTexts[position] != null) {
                    if (ling.statusTexts[position].equals("已完成")) {
                        appIcon.setImageBitmap(ling.doneIcon.getBitmap());
                    } else {
                        appIcon.setImageBitmap(ling.waitIcon.getBitmap());
                    }
                } else {
                    appIcon.setImageBitmap(ling.waitIcon.getBitmap());
                }
            }
        } else {
            // 任务之前已经有全部下载完的标示为已完成
            if (ling.statusTexts[position] != null) {
                if (ling.statusTexts[position].equals("已完成")) {
                    appIcon.setImageBitmap(ling.doneIcon.getBitmap());
                } else {
                    appIcon.setImageBitmap(ling.waitIcon.getBitmap());
                }
            } else {
                appIcon.setImageBitmap(ling.waitIcon.getBitmap());
            }
        }

        rowContent.addView(textColumn);
        rowLayout.addView(rowContent);

        // An empty container with ling.listParams is appended after the content; nothing is placed
        // in it here.
        final RelativeLayout rightSmoothBar = new RelativeLayout(ling.context);
        rightSmoothBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        rightSmoothBar.setLayoutParams(ling.listParams);

        rowLayout.addView(rightSmoothBar);
        return rowLayout;
    }

}
