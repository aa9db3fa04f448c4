package com.dradalio.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Phone and network facts sent with every request, and the proxy mode that every HTTP
 * connection of the SDK reads: 2 for the cmwap/uniwap/3gwap access points (proxy 10.0.0.172), 8
 * for ctwap (proxy 10.0.0.200), 0 for a direct connection.
 */
public final class DeviceInfo {
	public String imei = "";
	public String imsi = "";
	public String sdk;
	public String release;
	public String brand;
	public String model;
	public String operator = "";
	/** "wifi", the access point name of a mobile connection, or "" with no connection. */
	public String netType = "";
	public int proxyType = 0;

	public DeviceInfo(Context context) {
		this.sdk = String.valueOf(Build.VERSION.SDK_INT);
		this.release = Build.VERSION.RELEASE;
		this.brand = Build.BRAND;
		this.model = Build.MODEL;
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.operator = telephony.getNetworkOperatorName();
		// Newer systems refuse the device and subscriber ids to ordinary apps; they then stay "".
		try {
			this.imei = telephony.getDeviceId();
			this.imsi = telephony.getSubscriberId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network != null) {
			if (network.getType() == ConnectivityManager.TYPE_WIFI) {
				this.netType = "wifi";
			} else if (network.getExtraInfo() != null) {
				this.netType = network.getExtraInfo().toLowerCase();
				if (this.netType.equals("cmwap") || this.netType.equals("uniwap")
						|| this.netType.equals("3gwap")) {
					this.proxyType = 2;
				} else if (this.netType.equals("ctwap")) {
					this.proxyType = 8;
				}
			}
		}
	}
}
