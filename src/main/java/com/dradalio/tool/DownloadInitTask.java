package com.dradalio.tool;

import android.content.Context;

import java.io.File;

/**
 * 下载处理类
 */
final class DownloadInitTask implements Runnable {
    private AddPackage addPackage;
    private final Context context;

    /**
     * 构造方法
     * @param addPackage
     * @param context
     */
    DownloadInitTask(final AddPackage addPackage, final Context context) {
        this.addPackage = addPackage;
        this.context = context;
    }

    /**
     * 从下载记录中读取appid并交给AddPackage处理
     */
    @Override
    public final void run() {
        // Reads the download record kept on external storage. The database is closed here, before
        // runTask is called.
        final File downFile = new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db");
        this.addPackage.downloadDb = new DownloadDb(downFile);
        // Records are keyed by DownloadManager.downloadId as text. A missing record gives a null appId,
        // which is passed on unchanged.
        String appId = this.addPackage.downloadDb.getAppId(DownloadManager.downloadId + "");
        this.addPackage.downloadDb.close();
        try {
            AddPackage.runTask(this.addPackage, context, appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
