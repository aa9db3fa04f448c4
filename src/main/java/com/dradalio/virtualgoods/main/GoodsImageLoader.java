/*
 * Returns a goods image as a Bitmap, caching the image bytes in a VirtualGoodsDb keyed by the
 * goods key. The database is on the SD card when one is present and is the app's own database
 * otherwise. getBitmap first returns a fully stored image. Otherwise loadBitmap connects and
 * compares the server's content length with the stored length, then either decodes the stored
 * bytes or runs ImageDownloadThread and waits for it. The thread reads this object's
 * package-private fields, so they are all set before it starts, and both methods block the calling
 * thread on network and database work.
 */
package com.dradalio.virtualgoods.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dradalio.stats.AdManager;
import com.dradalio.tool.NetUtil;
import com.dradalio.tool.VirtualGoodsDb;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class GoodsImageLoader {
	/**
	 * Shared with ImageDownloadThread, which writes downloaded bytes through it and closes it when
	 * done.
	 */
	com.dradalio.tool.VirtualGoodsDb dbHelper = null;
	int bytesRead = 0;
	String goodsKey = null;
	String imageUrl;
	InputStream inputStream = null;
	/**
	 * Set from the response's Content-Length; HttpURLConnection reports -1 when that header is
	 * absent.
	 */
	int contentLength;
	private URL url = null;
	HttpURLConnection connection = null;
	private com.dradalio.tool.VirtualGoodsDb fileDbHelper = null;

	private Bitmap loadBitmap(String imageUrl, String key, Context context) {
		Bitmap bitmap = null;
		// While TheAdVirtualGoods.resultSet is true no request is made and null is returned.
		if (TheAdVirtualGoods.resultSet) {
			return bitmap;
		} else {
			this.imageUrl = imageUrl;
			this.goodsKey = key;
			this.contentLength = 0;

			try {
				this.url = new URL(imageUrl);
				int proxyType = AdManager.deviceInfo.proxyType;
				if (proxyType == 2) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
							"10.0.0.172", 80));
					this.connection = (HttpURLConnection) this.url
							.openConnection(proxy);
				} else if (proxyType == 8) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
							"10.0.0.200", 80));
					this.connection = (HttpURLConnection) this.url
							.openConnection(proxy);
				} else {
					this.connection = (HttpURLConnection) this.url
							.openConnection();
				}

				this.connection.setConnectTimeout(5000);
				this.connection.setReadTimeout(5000);
				// Connecting here fetches the headers, so the content length is known before any
				// database lookup; the thread later reads the body from this same connection
				// unless it resumes.
				this.connection.connect();
				this.contentLength = this.connection.getContentLength();
				String log = "nFileLength1 = " + this.contentLength;
			} catch (Exception e) {
				e.printStackTrace();
				return bitmap;
			}

			if (NetUtil.getSdCardPath() == "null") {
				this.dbHelper = new VirtualGoodsDb(context);
				int len = this.dbHelper.getLength(key);
				// A stored image counts as current only when its length matches the server's and
				// is positive. Stored 2048 with Content-Length 2048 is decoded from the database;
				// stored 1500 with 2048 goes to the download thread.
				if (len == this.contentLength && len > 0) {
					this.connection.disconnect();
					byte[] image = this.dbHelper.getPicture(key);
					bitmap = BitmapFactory.decodeByteArray(image, 0,
							image.length);
				} else {
					// join makes the download synchronous, but this path returns null; the thread
					// stores the picture and a later call finds it.
					ImageDownloadThread thread = new ImageDownloadThread(this);
					thread.start();
					try {
						thread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				this.dbHelper.close();
				return bitmap;
			} else {
				File dbFile = new File(
						NetUtil.getSdCardPath() + "/JuZiAD/JuZiGoods.db");
				this.dbHelper = new VirtualGoodsDb(context, dbFile);
				int len = this.dbHelper.getLength(key);
				if (len == this.contentLength && len > 0) {
					this.connection.disconnect();
					byte[] image = this.dbHelper.getPicture(key);
					bitmap = BitmapFactory.decodeByteArray(image, 0,
							image.length);
				} else {
					Log.e("ToolUtil", "==== to1 ===");
					ImageDownloadThread thread = new ImageDownloadThread(this);
					thread.start();
					try {
						thread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				this.dbHelper.close();
				return bitmap;
			}
		}
	}

	public final Bitmap getBitmap(String imageUrl, String key,
			Context context) {
		Bitmap bitmap = null;
		byte[] imageCache = null;
		if (imageUrl.equals("http://test.adsdk.example/upload/virgood/icon/vgood.png")) {
			return bitmap;
		} else {
			if (NetUtil.getSdCardPath() != "null") {
				File dbFile = new File(
						NetUtil.getSdCardPath() + "/JuZiAD/JuZiGoods.db");
				this.fileDbHelper = new VirtualGoodsDb(context, dbFile);

				try {
					// An isFinish of 1 is what ImageDownloadThread writes once the stored length
					// equals the content length, so that copy is returned without any network
					// request.
					int isFinish = this.fileDbHelper.getIsFinish(key);
					if (isFinish == 1) {
						imageCache = this.fileDbHelper.getPicture(key);
						this.fileDbHelper.close();
						return BitmapFactory.decodeByteArray(imageCache, 0,
								imageCache.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached when the image is not finished or the lookup threw; the helper is closed
				// before falling through to the network path.
				this.fileDbHelper.close();
			}

			bitmap = this.loadBitmap(imageUrl, key, context);
			return bitmap;
		}
	}
}
