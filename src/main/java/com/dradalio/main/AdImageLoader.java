/*
 * Loads ad images over HTTP and keeps them in database files, with ResponseAdDb for plain loads
 * and AdDetailDb for loads that carry a landing URL. Those files live on the SD card when a path
 * is given, or are opened from the context otherwise. A load first connects only to learn
 * Content-Length. If the cached row has exactly that length, the cached bytes are decoded.
 * Otherwise DownloadThread or ResumeDownloader is built to fill the cache, and null is returned.
 * Those helpers read this loader's fields directly (connection, imageKey, contentLength, cancelled
 * and the open store), so each load sets them before building one.
 */
package com.dradalio.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.dradalio.ad.WebActivity;
import com.dradalio.stats.AdManager;
import com.dradalio.tool.AdDetailDb;
import com.dradalio.tool.NetUtil;
import com.dradalio.tool.ResponseAdDb;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public final class AdImageLoader implements AdLoader {
	String adUrl;
	String charset = "utf-8";
	String responseText = null;
	int contentLength;
	HttpURLConnection connection;
	Context context;
	/**
	 * 0 while a load runs. release sets it to 1, and the download loops stop before their next
	 * read.
	 */
	int cancelled = 0;
	/**
	 * Byte count of the last read, written by the download helpers.
	 */
	int bytesRead = 0;
	AdDetailDb detailDb = null;
	private AdDetailDb sdDetailDb = null;
	ResponseAdDb responseDb = null;
	private ResponseAdDb sdResponseDb = null;
	String imageKey;
	InputStream inputStream;
	String landingUrl;
	/**
	 * Created lazily by getInstance; synchronized there, so concurrent first calls share one
	 * object.
	 */
	private static AdImageLoader instance = null;
	private URL url;

	AdImageLoader() {
		this.url = null;
		this.connection = null;
		this.inputStream = null;
		this.imageKey = null;
		this.context = null;
		this.landingUrl = null;
	}

	static synchronized AdImageLoader getInstance() {
		if (instance == null) {
			instance = new AdImageLoader();
		}
		return instance;
	}

	private static String getLocalIp() {
		try {
			Enumeration interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				Enumeration addresses = ((NetworkInterface) interfaces
						.nextElement()).getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = (InetAddress) addresses
							.nextElement();
					if (!address.isLoopbackAddress()) {
						String hostAddress = address.getHostAddress()
								.toString();
						return hostAddress;
					}
				}
			}
		} catch (SocketException e) {
			e.toString();
		}
		return null;
	}

	/**
	 * Resets the per-call state, then opens a connection, through a fixed HTTP proxy on port 80
	 * when proxyType is 2 or 8 and directly otherwise. Any exception is printed and leaves
	 * contentLength at 0.
	 */
	@Override
	public final Bitmap loadBitmap(String url, String id, Context context) {
		Bitmap bitmap = null;
		this.cancelled = 0;
		this.landingUrl = null;
		this.adUrl = url;
		this.imageKey = id;
		this.context = context;
		this.contentLength = 0;
		try {
			this.url = new URL(url);
			if (AdManager.deviceInfo.proxyType == 2) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.172", 80));
				this.connection = ((HttpURLConnection) this.url
						.openConnection(proxy));
			} else if (AdManager.deviceInfo.proxyType == 8) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.200", 80));
				this.connection = ((HttpURLConnection) this.url
						.openConnection(proxy));
			} else {
				this.connection = ((HttpURLConnection) this.url
						.openConnection());
			}
			this.connection.setConnectTimeout(5000);
			this.connection.connect();
			this.contentLength = this.connection.getContentLength();
			String message = "nFileLength1 = " + this.contentLength;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A zero or unknown length cannot be checked against the cache, so nothing is loaded, the
		// connection is dropped and the play count is reset.
		if ((this.contentLength == 0) | (this.contentLength == -1)) {
			AdRequester.playCount = 0;
			if (this.connection != null)
				this.connection.disconnect();
		} else if (NetUtil.getSdCardPath() == "null") {
			this.responseDb = new ResponseAdDb(context);
			// An exact length match counts as current. For example, a cached row of 10000 bytes
			// and a Content-Length of 10000 decode from the cache without reading the body.
			if (this.responseDb.getLength(id).intValue() == this.contentLength) {
				this.connection.disconnect();
				byte[] data = this.responseDb.getPicture(id);
				bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			} else {
				// DownloadThread does all its work in its constructor, so the download ends on
				// this thread before start is called. The result is still null.
				new DownloadThread(this).start();
			}
			this.responseDb.close();
		} else {
			File dbFile = new File(NetUtil.getSdCardPath()
					+ "/JuZiAD/JuZiAD.db");
			this.responseDb = new ResponseAdDb(context, dbFile);
			if (this.responseDb.getLength(id).intValue() == this.contentLength) {
				this.connection.disconnect();
				byte[] data = this.responseDb.getPicture(id);
				bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			} else {
				Log.e("ToolUtil", "==== to1 ===");
				new DownloadThread(this).start();
			}
			this.responseDb.close();
		}
		return bitmap;
	}

	/**
	 * Mirrors loadBitmap, but uses AdDetailDb and ResumeDownloader and stores landingUrl for the
	 * downloader to load afterwards. It returns null at once, without any network access, when id
	 * is the same reference as the imageKey from the previous call.
	 */
	@Override
	public final Bitmap loadBitmapWithSuffix(String url, String id,
			Context context, String landingUrl) {
		Bitmap bitmap = null;
		if (this.imageKey == id) {
			return null;
		}
		this.cancelled = 0;
		this.landingUrl = landingUrl;
		this.adUrl = url;
		this.imageKey = id;
		this.context = context;
		this.contentLength = 0;
		try {
			this.url = new URL(url);
			if (AdManager.deviceInfo.proxyType == 2) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.172", 80));
				this.connection = ((HttpURLConnection) this.url
						.openConnection(proxy));
			} else if (AdManager.deviceInfo.proxyType == 8) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.200", 80));
				this.connection = ((HttpURLConnection) this.url
						.openConnection(proxy));
			} else {
				this.connection = ((HttpURLConnection) this.url
						.openConnection());
			}
			this.connection.setConnectTimeout(5000);
			this.connection.connect();
			this.contentLength = this.connection.getContentLength();
			String message = "nFileLength1 = " + this.contentLength;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ((this.contentLength == 0) | (this.contentLength == -1)) {
			AdRequester.playCount = 0;
			if (this.connection != null)
				this.connection.disconnect();
		} else if (NetUtil.getSdCardPath() == "null") {
			this.detailDb = new AdDetailDb(context);
			if (this.detailDb.getLength(id).intValue() == this.contentLength) {
				this.connection.disconnect();
				byte[] data = this.detailDb.getPicture(id);
				bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			} else {
				new ResumeDownloader(this);
			}
			this.detailDb.close();
		} else {
			String filePath = NetUtil.getSdCardPath() + "/JuZiAD/JuZiAD.db";
			File dbFile = new File(filePath);
			this.detailDb = new AdDetailDb(context, dbFile);
			String message = "db2 =" + this.detailDb.getLength(id);
			if (this.detailDb.getLength(id).intValue() == this.contentLength) {
				this.connection.disconnect();
				byte[] data = this.detailDb.getPicture(id);
				bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			} else {
				new ResumeDownloader(this);
			}
			this.detailDb.close();
		}
		return bitmap;
	}

	/** Fetches on the calling thread, one request at a time, so the answer is this request's (or null). */
	@Override
	public final synchronized String fetchText(String url) {
		this.adUrl = url;
		String message = "sendRequest = " + url;
		// Cleared first, so a failed fetch returns null rather than the previous answer.
		this.responseText = null;
		new TextFetcher(this, url).run();
		return this.responseText;
	}

	/**
	 * Only raises the cancel flag; the next loadBitmap or loadBitmapWithSuffix resets it to 0.
	 */
	@Override
	public final void release() {
		this.cancelled = 1;
	}

	/**
	 * With type "1", opens WebActivity with m_Url in the responseURL extra, or with url when m_Url
	 * is null. With type "3", it asks the scheduler for a cached image and, when that returns
	 * null, shows the ad as type "1". Other types and a null activity do nothing.
	 */
	@Override
	public final void show(Activity context, String type, String url,
			String id, String name, String m_Url) {
		if (context != null) {
			if (type.equals("1")) {
				getLocalIp();
				if (m_Url != null) {
					Intent intent = new Intent();
					intent.setPackage(null);
					intent.setClass(context, WebActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("responseURL", m_Url);
					intent.putExtras(bundle);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent();
					intent.setPackage(null);
					intent.setClass(context, WebActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("responseURL", url);
					intent.putExtras(bundle);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (type.equals("3")) {
				if (AdScheduler.getInstance().loadCachedBitmap(url, id,
						context) == null) {
					// Passes the context stored by the last load, cast to Activity, not the
					// activity given to this call.
					AdScheduler.getInstance().show((Activity) this.context,
							"1", url, id, name, m_Url);
				}
			}
		}
	}

	/**
	 * Serves the SD-card copy only when its row has finish flag 1, which the downloaders write
	 * once all Content-Length bytes have arrived. A partial row, or no card at all, falls through
	 * to AdScheduler's loadBitmap.
	 */
	@Override
	public final Bitmap loadCachedBitmap(String url, String id, Context context) {
		Bitmap bitmap;
		if (NetUtil.getSdCardPath() != "null") {
			String filePath = NetUtil.getSdCardPath() + "/JuZiAD/JuZiAD.db";
			File dbFile = new File(filePath);
			this.sdResponseDb = new ResponseAdDb(context, dbFile);
			if (this.sdResponseDb.getIsFinish(id).intValue() == 1) {
				byte[] buffer = this.sdResponseDb.getPicture(id);
				this.sdResponseDb.close();
				bitmap = BitmapFactory.decodeByteArray(buffer, 0,
						buffer.length);
				return bitmap;
			} else {
				this.sdResponseDb.close();
			}
		}
		return AdScheduler.getInstance().loadBitmap(url, id, context);
	}

	/**
	 * Same flow as loadCachedBitmap, but uses the detail store and falls back to
	 * loadBitmapWithSuffix with the link URL.
	 */
	@Override
	public final Bitmap loadCachedBitmapWithSuffix(String url, String id,
			Context context, String linkurl) {
		Bitmap bitmap;
		if (NetUtil.getSdCardPath() != "null") {
			String filePath = NetUtil.getSdCardPath() + "/JuZiAD/JuZiAD.db";
			File dbFile = new File(filePath);
			this.sdDetailDb = new AdDetailDb(context, dbFile);
			if (this.sdDetailDb.getIsFinish(id).intValue() == 1) {
				byte[] data = this.sdDetailDb.getPicture(id);
				this.sdDetailDb.close();
				bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				return bitmap;
			} else {
				this.sdDetailDb.close();
			}
		}
		return AdScheduler.getInstance().loadBitmapWithSuffix(url, id, context,
				linkurl);
	}
}
