/*
 * Downloads a URL into a ".temp" file beside the target path, resuming from the temp file's
 * current length with an HTTP Range request. It reports progress by posting DownloadProgressTask
 * to the owner's handler. It shares static state with DownloadManager: the connection, the running
 * flag that other code clears to pause, and statusText. On completion it replaces the download
 * record in the SD-card database, renames the temp file, opens the package installer view and
 * registers a package receiver. A timeout on the first pass triggers one fresh restart; anything
 * else stops the run and shows the paused notice.
 */
package com.dradalio.tool;

import android.content.Intent;
import android.net.Uri;

import com.dradalio.stats.AdManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

final class DownloadTask implements Runnable {
  private boolean finished;
  private final String targetPath;
  final DownloadManager owner;
  private final String url;
  
  DownloadTask(DownloadManager owner, String targetPath, String url) {
    this.owner = owner;
    this.targetPath = targetPath;
    this.url = url;
  }
  
  /**
   * This thread will loop 2 times to complete download job.
   */
	@Override
	public final void run() {
		// Cleared so the finally block only disconnects a connection opened by this run.
		DownloadManager.connection = null;
		this.finished = false;
		//retryTime counter
		int attempt = 0;
		// resume from the existing temp file until a timeout forces a fresh start
		boolean resume = true;

		while (attempt < 2) {
			RandomAccessFile file = null;
			try {
				if (!resume) {
					new File(this.targetPath + ".temp").delete();
				}

				file = new RandomAccessFile(
						this.targetPath + ".temp", "rwd");
				long length = file.length();
				// A temp file longer than the expected total cannot be resumed, so it is deleted
				// and the whole download is handed back to owner.startDownload, ending this run.
				if (length > this.owner.totalLength) {
					new File(this.targetPath + ".temp").delete();
					this.owner.startDownload(this.targetPath, this.url);
					return;
				}

				// Only spaces are percent-encoded; other characters in the URL pass through
				// unchanged.
				String encodedUrl = this.url.replaceAll(" ", "%20");
				this.owner.connectUrl = new URL(encodedUrl);
				// Proxy types 2 and 8 send the request through fixed HTTP proxies on port 80; any
				// other value connects directly.
				if (AdManager.deviceInfo.proxyType == 2) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("10.0.0.172", 80));
					DownloadManager.connection = (HttpURLConnection) this.owner.connectUrl
							.openConnection(proxy);
				} else if (AdManager.deviceInfo.proxyType == 8) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("10.0.0.200", 80));
					DownloadManager.connection = (HttpURLConnection) this.owner.connectUrl
							.openConnection(proxy);
				} else {
					DownloadManager.connection = (HttpURLConnection) this.owner.connectUrl
							.openConnection();
				}

				DownloadManager.connection.setRequestMethod("GET");
				DownloadManager.connection.setConnectTimeout(6000);
				DownloadManager.connection.setReadTimeout(8000);
				if (resume) {
					// Asks only for the missing bytes: with a 40960-byte temp file and totalLength
					// 102400 the header is "bytes=40960-102400", and seek(length) below writes
					// them at the same offset.
					DownloadManager.connection.setRequestProperty(
							"Range",
							"bytes=" + length + "-" + this.owner.totalLength);
				}

				InputStream inputStream = DownloadManager.connection
						.getInputStream();
				byte[] buffer = new byte[this.owner.bufferSize];
				file.seek(length);
				// Resetting the clock makes the first progress update wait two seconds after the
				// stream opens.
				this.owner.lastUpdateNanos = System.nanoTime();

				while (true) {
					int read = inputStream.read(buffer);
					// Clearing DownloadManager.running from elsewhere pauses the download: the
					// loop stops, the completion block is skipped and the finally block shows the
					// paused notice.
					if (read == -1 || !DownloadManager.running) {
						break;
					}

					file.write(buffer, 0, read);
					// The file length includes bytes kept from earlier runs, so progress counts
					// the whole file, not just this request.
					this.owner.downloadedBytes = file.length();
					this.owner.handler.post(new DownloadProgressTask(this));
				}

				file.close();
				inputStream.close();
				if (DownloadManager.running) {
					File dbFile = new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db");
					this.owner.downloadDb = new DownloadDb(dbFile);
					// The app id is read before the record is deleted so that the re-inserted
					// completed record keeps it.
					String appId = this.owner.downloadDb.getAppId("" + DownloadManager.downloadId);
					this.owner.downloadDb.deleteAd("" + DownloadManager.downloadId);
					this.owner.downloadDb.insertAd("" + DownloadManager.downloadId, this.owner.totalLength,
							this.owner.fileName, this.url, "已完成", appId);
					this.owner.downloadDb.close();
					this.owner.notifyStatus("正在下载", this.owner.fileName, "已完成");
					// Renamed only after the record is stored; the installer view then opens
					// owner.apkPath.
					new File(this.targetPath + ".temp").renameTo(new File(this.targetPath));
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(Uri.fromFile(new File(this.owner.apkPath)),
							"application/vnd.android.package-archive");
					DownloadManager.context.startActivity(intent);
					if (this.owner.useAltReceiver) {
						DownloadManager.receiver = new AddPackage();
						DownloadManager.registerPackageReceiver(DownloadManager.receiver);
					} else {
						DownloadManager.receiver = new AddPackage();
						DownloadManager.registerPackageReceiver(DownloadManager.receiver);
					}
					DownloadManager.running = false;
					this.finished = true;
					// Set to 3 so that after the increment below the loop condition fails and no
					// further pass runs.
					attempt = 3;
				}
			} catch (Exception e) {
				// any other failure, or a second timeout, stops the download: shown paused below
				if (e.toString().indexOf("Timeout") <= 0 || attempt == 1) {
					DownloadManager.running = false;
					return;
				}
				e.printStackTrace();
				resume = false;
			} finally {
				if (DownloadManager.connection != null) {
					DownloadManager.connection.disconnect();
				}
				try {
					if (file != null) {
						file.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Shows the last progress label marked as paused whenever the run ends without
				// finishing, including the early return from the catch block.
				if (!DownloadManager.running && !this.finished) {
					this.owner.notifyStatus("暂停", this.owner.fileName,
							DownloadManager.statusText + "(暂停中)");
				}
			}

			++attempt;
		}
	}
}
