/*
 * Reads a URL's whole body as text, with a 5-second connect timeout and a fixed HTTP proxy on port
 * 80 when proxyType is 2 or 8.
 */
package com.dradalio.main;

import com.dradalio.stats.AdManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Fetches a URL as text and stores it in the owner's responseText, where fetchText, which runs it,
 * returns it.
 */
final class TextFetcher implements Runnable {
	private AdImageLoader owner;
	private final String url;

	TextFetcher(AdImageLoader owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void run() {
		HttpURLConnection connection = null;
		try {
			Proxy proxy;
			URL requestUrl = new URL(this.url);
			if (AdManager.deviceInfo.proxyType == 2) {
				proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.172", 80));
				connection = ((HttpURLConnection) requestUrl
						.openConnection(proxy));
			} else if (AdManager.deviceInfo.proxyType == 8) {
				proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.200", 80));
				connection = ((HttpURLConnection) requestUrl
						.openConnection(proxy));
			} else {
				connection = ((HttpURLConnection) requestUrl.openConnection());
			}
			connection.setConnectTimeout(5000);
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			// Decodes with the owner's charset. readLine drops line breaks, so the joined text has
			// no newline characters.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, this.owner.charset));
			String line = reader.readLine();
			StringBuffer buffer = new StringBuffer();
			while (line != null) {
				buffer.append(line);
				line = reader.readLine();
			}
			// Set only after the whole body is read. Any exception leaves the null that fetchText
			// stored, and the error is only printed.
			this.owner.responseText = buffer.toString();
			reader.close();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the read succeeded, so the connection is released on failure
			// too.
			if (connection != null)
				connection.disconnect();
		}
	}
}
