package com.dradalio.tool;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载管理：一次一个下载任务（DownloadTask），记录在 JuZiDown.db，进度显示在通知栏
 */
public final class DownloadManager {
    /** 是否有下载在进行，清除即暂停 */
    public static boolean running = false;
    /** 当前下载的连接 */
    static HttpURLConnection connection;
    static Context context;
    /** 当前进度文字，如 "120KB/3000KB" */
    static String statusText = "";
    /** 当前下载在 JuZiDown.db 中的记录号 */
    static int downloadId;
    /** 安装完成的广播接收者，WebActivity.onResume 注销 */
    public static BroadcastReceiver receiver;

    long totalLength;
    URL connectUrl;
    int bufferSize = 8192;
    long lastUpdateNanos;
    long downloadedBytes;
    Handler handler;
    DownloadDb downloadDb;
    String fileName;
    String apkPath;
    boolean useAltReceiver;

    /**
     * 开始或继续下载。记录以 url 查找（isfinish 列存 url），没有时以下一个空的记录号新建。
     * 文件存为 SD卡/JuZiAD/fileName，下载中为 fileName.temp。
     * @param context 注册安装广播、打开安装界面所用
     * @param url 下载地址
     * @param fileName 文件名（apk）
     * @param length 文件总长度
     * @param appId 广告的appid，安装后上报
     * @param useAltReceiver 记录在 useAltReceiver 中
     */
    public final void start(final Context context, final String url, final String fileName, final long length, final String appId, final boolean useAltReceiver) {
        DownloadManager.context = context;
        this.fileName = fileName;
        this.totalLength = length;
        this.useAltReceiver = useAltReceiver;
        this.handler = new Handler(Looper.getMainLooper());
        this.apkPath = NetUtil.getSdCardPath() + "/JuZiAD/" + fileName;
        statusText = new File(this.apkPath + ".temp").length() / 1024L + "KB/" + length / 1024L + "KB";

        this.downloadDb = new DownloadDb(new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db"));
        int id = 1;
        String recordUrl;
        while ((recordUrl = this.downloadDb.getIsFinish("" + id)) != null && !recordUrl.equals(url)) {
            ++id;
        }
        if (recordUrl == null) {
            this.downloadDb.insertAd("" + id, length, fileName, url, statusText, appId);
        }
        this.downloadDb.close();
        downloadId = id;

        running = true;
        notifyStatus("开始下载", fileName, statusText);
        startDownload(this.apkPath, url);
    }

    /**
     * 在新线程中下载
     */
    final void startDownload(final String targetPath, final String url) {
        new Thread(new DownloadTask(this, targetPath, url)).start();
    }

    /**
     * 通知栏显示下载状态，点击打开下载列表 DownLing
     */
    final void notifyStatus(final String tickerText, final String title, final String text) {
        final Intent intent = new Intent(context, DownLing.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("JuZiDown", "下载", NotificationManager.IMPORTANCE_LOW));
        final Notification notification = new Notification.Builder(context, "JuZiDown")
                .setSmallIcon(android.R.drawable.ic_menu_upload_you_tube)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();
        manager.notify(0, notification);
    }

    /**
     * 注册应用安装广播
     */
    static void registerPackageReceiver(final BroadcastReceiver packageReceiver) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }
}
