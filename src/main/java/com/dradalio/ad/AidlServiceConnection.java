/*
 * Hands a bound payment service's binder to a WebActivity, storing the IAlixPayStub interface in
 * payService and waking a thread waiting on activity.counter.
 */
package com.dradalio.ad;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AidlServiceConnection implements android.content.ServiceConnection {
	//绑定服务的Activity
	private WebActivity activity;

	AidlServiceConnection(WebActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * 服务连接
	 */
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		synchronized(activity.counter) {
			activity.payService = com.a.a.remote.IAlixPayStub.asInterface(service);
			activity.counter.notify();
		}
	}
	
	/**
	 * 服务断开
	 */
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Disconnection clears payService without taking the counter lock.
		activity.payService = null;
	}
	
}
