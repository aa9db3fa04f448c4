/*
 * Posted to the owner's handler after every chunk DownloadTask writes, it publishes a progress
 * label at most once every two seconds. It stores that label in the shared static
 * DownloadManager.statusText, which DownloadTask reuses for its paused notice.
 */
package com.dradalio.tool;

final class DownloadProgressTask implements Runnable {
	private DownloadTask task;

	DownloadProgressTask(DownloadTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			if (System.nanoTime() - this.task.owner.lastUpdateNanos > 2000000000L) {
				this.task.owner.lastUpdateNanos = System.nanoTime();
				// The interval is measured from lastUpdateNanos, which DownloadTask resets when
				// the stream opens; e.g. 1536000 of 3145728 bytes gives "1500KB/3072KB".
				DownloadManager.statusText = String.valueOf(this.task.owner.downloadedBytes
						/ 1024)
						+ "KB/"
						+ this.task.owner.totalLength
						/ 1024L
						+ "KB";
				this.task.owner.notifyStatus("正在下载", this.task.owner.fileName,
						DownloadManager.statusText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
