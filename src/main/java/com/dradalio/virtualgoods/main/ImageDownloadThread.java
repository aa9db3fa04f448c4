/*
 * Reads the image body for a GoodsImageLoader and stores it in the loader's database, rewriting
 * the record after every read of up to 4096 bytes so that an interrupted transfer leaves a partial
 * copy. If the database already holds a partial image shorter than the content length, the thread
 * opens a second connection with a Range request and appends to the stored bytes. Otherwise it
 * reads the loader's already connected response from the start. Each stored record carries flag 1
 * when complete and 0 otherwise, which getBitmap checks, and reading stops early once
 * TheAdVirtualGoods.resultSet becomes true.
 */
package com.dradalio.virtualgoods.main;

import com.dradalio.stats.AdManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

final class ImageDownloadThread extends Thread {
	private int downloadedBytes = 0;
	private final GoodsImageLoader loader;

	public ImageDownloadThread(GoodsImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		this.downloadedBytes = loader.dbHelper.getLength(loader.goodsKey);
		// Resume applies only when something is stored and it is shorter than the server's length;
		// a zero, equal or longer stored length takes the full-download branch.
		if (this.downloadedBytes != 0
				&& this.downloadedBytes < loader.contentLength) {
			// resume the partial image already stored in the database
			HttpURLConnection connection = null;
			try {
				int proxyType = AdManager.deviceInfo.proxyType;
				if (proxyType == 2) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
					connection = (HttpURLConnection) (new URL(loader.imageUrl)).openConnection(proxy);
				} else if (proxyType == 8) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
					connection = (HttpURLConnection) (new URL(loader.imageUrl)).openConnection(proxy);
				} else {
					connection = (HttpURLConnection) (new URL(loader.imageUrl)).openConnection();
				}

				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				// E.g. 1000 bytes stored of 4000 gives "bytes=1000-4000".
				String range = "bytes=" + this.downloadedBytes + "-" + loader.contentLength;
				connection.setRequestProperty("Range", range);
				loader.inputStream = connection.getInputStream();
				byte[] buf = new byte[4096];
				byte[] cached = loader.dbHelper.getPicture(loader.goodsKey);
				// Sized to the full content length; the stored prefix is copied in first and new
				// bytes are appended after it.
				byte[] readByte = new byte[loader.contentLength];
				int readLen = cached.length;

				for (int index = 0; index < readLen; ++index) {
					readByte[index] = cached[index];
				}

				while (!TheAdVirtualGoods.resultSet && (loader.bytesRead = loader.inputStream.read(buf)) != -1) {
					// readLen advances once per copied byte, so a 512-byte read following 1000
					// stored bytes leaves it at 1512.
					for (int i = 0; i < loader.bytesRead; ++readLen) {
						readByte[readLen] = buf[i];
						++i;
					}

					// A copy trimmed to the bytes received so far is what gets stored, since
					// readByte is always contentLength long.
					byte[] data = new byte[readLen];

					for (int i = 0; i < readLen; ++i) {
						data[i] = readByte[i];
					}

					String log = "is = " + data.length;
					if (data.length == loader.contentLength) {
						loader.dbHelper.deleteAd(loader.goodsKey);
						loader.dbHelper.insertAd(loader.goodsKey, Integer.valueOf(data.length), data, 1);
					} else {
						loader.dbHelper.deleteAd(loader.goodsKey);
						loader.dbHelper.insertAd(loader.goodsKey, Integer.valueOf(data.length), data, 0);
					}
				}

				loader.inputStream.close();
			} catch (Exception e) {
				e.toString();
			} finally {
				// The loader's first connection goes unused on this branch, so it is disconnected
				// as well.
				if (loader.connection != null) {
					loader.connection.disconnect();
				}

				if (connection != null) {
					connection.disconnect();
				}
			}
		} else {
			try {
				// Uses the connection loadBitmap already opened, so no second request is made.
				loader.inputStream = loader.connection.getInputStream();
				byte[] buf = new byte[4096];
				byte[] readByte = new byte[loader.contentLength];
				int readLen = 0;

				while (true) {
					if (TheAdVirtualGoods.resultSet) {
						loader.inputStream.close();
						break;
					}

					loader.bytesRead = loader.inputStream.read(buf);
					if (loader.bytesRead == -1) {
						loader.inputStream.close();
						break;
					}

					for (int i = 0; i < loader.bytesRead; ++readLen) {
						readByte[readLen] = buf[i];
						++i;
					}

					byte[] data = new byte[readLen];

					for (int i = 0; i < readLen; ++i) {
						data[i] = readByte[i];
					}

					String log = "is = " + data.length;
					if (data.length == loader.contentLength) {
						// Inserts directly when nothing is stored for the key; otherwise the old
						// record is deleted first and then replaced.
						if (loader.dbHelper.getPicture(loader.goodsKey) == null) {
							loader.dbHelper.insertAd(loader.goodsKey, Integer.valueOf(data.length), data, 1);
						} else {
							loader.dbHelper.deleteAd(loader.goodsKey);
							loader.dbHelper.insertAd(loader.goodsKey, Integer.valueOf(data.length), data, 1);
						}
					} else if (loader.dbHelper.getPicture(loader.goodsKey) == null) {
						loader.dbHelper.insertAd(loader.goodsKey, Integer.valueOf(data.length), data, 0);
					} else {
						loader.dbHelper.deleteAd(loader.goodsKey);
						loader.dbHelper.insertAd(loader.goodsKey, Integer.valueOf(data.length), data, 0);
					}
				}
			} catch (Exception e) {
				e.toString();
			} finally {
				if (loader.connection != null) {
					loader.connection.disconnect();
				}

			}
		}

		// Closed on both branches once reading ends or fails.
		loader.dbHelper.close();
	}
}
