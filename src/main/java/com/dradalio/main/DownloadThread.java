/*
 * Fills the ResponseAdDb row for the loader's imageKey. It either reads the body of the loader's
 * already-open connection or resumes a partial row with a Range request on a new connection. After
 * each chunk the whole prefix received so far is rewritten as one row, with finish flag 1 once its
 * length equals contentLength and 0 before that, so a stopped download leaves a prefix that can be
 * resumed. Everything runs in the constructor, on the thread that creates the object, and the
 * store is closed at the end.
 */
package com.dradalio.main;

import com.dradalio.stats.AdManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

final class DownloadThread extends Thread {
	/**
	 * Length of the row already cached for this key, read once at construction.
	 */
	private int cachedLength = 0;

	public DownloadThread(AdImageLoader loader) {
		this.cachedLength = loader.responseDb.getLength(loader.imageKey)
				.intValue();
		// Zero means no row. A length at or above contentLength cannot be a prefix of the current
		// image, so that case also starts from scratch.
		if ((this.cachedLength == 0)
				|| (this.cachedLength >= loader.contentLength)) {
			// Nothing usable cached: read the whole image from the open connection
			try {
				loader.inputStream = loader.connection.getInputStream();
				byte[] buffer = new byte[4096];
				byte[] data = new byte[0];
				int total = 0;
				while (loader.cancelled == 0
						&& (loader.bytesRead = loader.inputStream.read(buffer)) != -1) {
					// Caps the copy at contentLength. For example, with contentLength 10000 and
					// full 4096-byte reads, rows of 4096, 8192 and then 10000 bytes are stored.
					// Any bytes past 10000 give count <= 0 and end the loop.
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
					String message = "is = " + received.length;
					if (received.length == loader.contentLength) {
						// An existing row is deleted before the insert, so each key keeps a single
						// row.
						if (loader.responseDb.getPicture(loader.imageKey) == null) {
							loader.responseDb.insertAd(loader.imageKey,
									Integer.valueOf(received.length),
									received, 1);
						} else {
							loader.responseDb.deleteAd(loader.imageKey);
							loader.responseDb.insertAd(loader.imageKey,
									Integer.valueOf(received.length),
									received, 1);
						}
					} else if (loader.responseDb.getPicture(loader.imageKey) == null) {
						loader.responseDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 0);
					} else {
						loader.responseDb.deleteAd(loader.imageKey);
						loader.responseDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 0);
					}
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
				// For example, 4096 of 10000 bytes cached gives bytes=4096-10000. The count cap
				// below keeps the total at contentLength whatever the server sends.
				connection.setRequestProperty("Range", "bytes="
						+ this.cachedLength + "-"
						+ loader.contentLength);
				loader.inputStream = connection.getInputStream();
				byte[] buffer = new byte[4096];
				// Starts from the cached bytes so that every stored row includes the earlier
				// prefix. A 200, not 206, means the Range was ignored: the whole image comes again.
				byte[] cached = loader.responseDb.getPicture(loader.imageKey);
				int total = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? cached.length : 0;
				byte[] data = Arrays.copyOf(cached, total);
				while (true) {
					// Checked before each read, so release stops the download after the current
					// chunk and leaves a flag-0 row to resume from.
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
						loader.responseDb.deleteAd(loader.imageKey);
						loader.responseDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 1);
					} else {
						loader.responseDb.deleteAd(loader.imageKey);
						loader.responseDb.insertAd(loader.imageKey,
								Integer.valueOf(received.length),
								received, 0);
					}
				}
				loader.inputStream.close();
			} catch (Exception e) {
				e.toString();
			} finally {
				// Closes both the length-probe connection held by the loader and the new ranged
				// one.
				if (loader.connection != null)
					loader.connection.disconnect();
				if (connection != null)
					connection.disconnect();
			}
		}
		loader.responseDb.close();
	}
}
