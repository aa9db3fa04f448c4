/*
 * Fills the AdDetailDb row for the loader's imageKey, either by reading the loader's open
 * connection in full or by resuming a shorter cached prefix with a Range request. Each chunk
 * rewrites the key's single row with everything received so far, flagged 1 only once it reaches
 * contentLength. All work happens in the constructor. After the store is closed, a non-null
 * landingUrl is loaded through AdScheduler's loadBitmap under the same key.
 */
package com.dradalio.main;

import com.dradalio.stats.AdManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

final class ResumeDownloader {
	/**
	 * Cached row length for the key when the downloader is built; 0 when there is no row.
	 */
	private int cachedLength = 0;

	public ResumeDownloader(AdImageLoader loader) {
		this.cachedLength = loader.detailDb.getLength(loader.imageKey)
				.intValue();
		// A cached length at or above the server's size cannot be a prefix, so the image is read
		// from scratch.
		if ((this.cachedLength == 0)
				|| (this.cachedLength >= loader.contentLength)) {
			// Nothing usable cached: read the whole image from the open connection
			try {
				loader.inputStream = loader.connection.getInputStream();
				byte[] buffer = new byte[4096];
				byte[] data = new byte[0];
				int total = 0;
				for (;;) {
					if (loader.cancelled != 0)
						break;
					int read = loader.inputStream.read(buffer);
					if (read == -1)
						break;
					// Never copies past contentLength. With contentLength 5000 and reads of 4096
					// and 4096, the second copy takes only 904 bytes and the next read ends the
					// loop.
					int count = Math.min(read, loader.contentLength - total);
					if (count <= 0)
						break;
					data = Arrays.copyOf(data, total + count);
					System.arraycopy(buffer, 0, data, total, count);
					total += count;
					byte[] received = new byte[total];
					for (int i = 0; i < total; i++) {
						received[i] = data[i];
					}
					loader.detailDb.getPicture(loader.imageKey);
					// A complete image is stored with flag 1, which loadCachedBitmapWithSuffix
					// needs before it serves the SD copy.
					if (received.length == loader.contentLength) {
						if (loader.detailDb.getPicture(loader.imageKey) == null) {
							loader.detailDb.insertAd(loader.imageKey,
									Integer.valueOf(received.length),
									received, 1);
						} else {
							loader.detailDb.deleteAd(loader.imageKey);
							loader.detailDb.insertAd(loader.imageKey,
									Integer.valueOf(received.length),
									received, 1);
						}
					} else if (loader.detailDb.getPicture(loader.imageKey) == null) {
						loader.detailDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 0);
					} else {
						loader.detailDb.deleteAd(loader.imageKey);
						loader.detailDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 0);
					}
					String message = "is = " + received.length;
				}
				loader.inputStream.close();
			} catch (Exception e) {
				e.toString();
			} finally {
				if (loader.connection != null)
					loader.connection.disconnect();
			}
		} else {
			// Resume the partial download with a Range request
			HttpURLConnection connection = null;
			try {
				URL url = null;
				Proxy proxy = null;
				if (AdManager.deviceInfo.proxyType == 2) {
					proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("10.0.0.172", 80));
					url = new URL(loader.adUrl);
					connection = ((HttpURLConnection) url
							.openConnection(proxy));
				} else if (AdManager.deviceInfo.proxyType == 8) {
					proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress("10.0.0.200", 80));
					url = new URL(loader.adUrl);
					connection = ((HttpURLConnection) url
							.openConnection(proxy));
				} else {
					url = new URL(loader.adUrl);
					connection = ((HttpURLConnection) url
							.openConnection());
				}
				connection.setConnectTimeout(5000);
				// For example, 3000 of 8000 bytes cached sends bytes=3000-8000; the server's reply
				// code below decides whether those cached bytes are kept.
				connection.setRequestProperty("Range",
						"bytes=" + this.cachedLength + "-"
								+ loader.contentLength);
				loader.inputStream = connection.getInputStream();
				byte[] buffer = new byte[4096];
				// New bytes are appended after the cached prefix, so each stored row holds
				// everything received so far. A 200, not 206, means the Range was ignored: the
				// whole image comes again.
				byte[] cached = loader.detailDb.getPicture(loader.imageKey);
				int total = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? cached.length : 0;
				byte[] data = Arrays.copyOf(cached, total);
				while (true) {
					// release is seen only between reads, so a row already written stays as a
					// resumable prefix.
					if (loader.cancelled != 0)
						break;
					loader.bytesRead = loader.inputStream.read(buffer);
					if (loader.bytesRead == -1)
						break;
					int count = Math.min(loader.bytesRead,
							loader.contentLength - total);
					if (count <= 0)
						break;
					data = Arrays.copyOf(data, total + count);
					System.arraycopy(buffer, 0, data, total, count);
					total += count;
					byte[] received = new byte[total];
					for (int i = 0; i < total; i++) {
						received[i] = data[i];
					}
					if (received.length == loader.contentLength) {
						loader.detailDb.deleteAd(loader.imageKey);
						loader.detailDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 1);
					} else {
						loader.detailDb.deleteAd(loader.imageKey);
						loader.detailDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 0);
					}
				}
				loader.inputStream.close();
			} catch (Exception e) {
				e.toString();
			} finally {
				// The probe connection from loadBitmapWithSuffix is no longer used here and is
				// closed along with the ranged one.
				if (loader.connection != null)
					loader.connection.disconnect();
				if (connection != null)
					connection.disconnect();
			}
		}
		// Closed before the landing URL load, which opens its own store through the scheduler.
		loader.detailDb.close();
		if (loader.landingUrl != null)
			AdScheduler.getInstance().loadBitmap(loader.landingUrl,
					loader.imageKey, loader.context);
	}
}
