package com.dradalio.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * 应用安装完成的广播接收者：记录安装，供 ActionTask 上报（/id/action/）
 */
public final class AddPackage extends BroadcastReceiver {
    DownloadDb downloadDb;

    /**
     * 收到安装广播后在子线程中读取下载记录
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        new Thread(new DownloadInitTask(this, context)).start();
    }

    /**
     * 把安装的 appid 加入 "act" 记录（fileLength 列，多个以逗号分隔），ActionTask 上报成功后删除
     */
    static void runTask(final AddPackage addPackage, final Context context, final String appId) {
        if (appId == null) {
            return;
        }
        addPackage.downloadDb = new DownloadDb(new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db"));
        String action = addPackage.downloadDb.getFileLength("act");
        if (action == null || action.equals("0")) {
            action = appId;
        } else {
            action = action + "," + appId;
        }
        addPackage.downloadDb.deleteAd("act");
        addPackage.downloadDb.insertAd("act", 0, null, null, action, null);
        addPackage.downloadDb.close();
    }
}
