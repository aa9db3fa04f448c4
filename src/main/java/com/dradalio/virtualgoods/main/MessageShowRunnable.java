/*
 * Creates a toast from the goods activity's context and the held text each time run is called, so
 * posting the same instance twice shows the message twice.
 */
package com.dradalio.virtualgoods.main;

import android.widget.Toast;

/**
 * Shows a message as a toast; posted to the UI thread.
 */
final class MessageShowRunnable implements Runnable {
	private final TheAdVirtualGoods goods;
	private final String msg;

	MessageShowRunnable(TheAdVirtualGoods goods, String msg) {
		this.goods = goods;
		this.msg = msg;
	}

	@Override
	public final void run() {
		Toast.makeText(goods.context, msg, 1000).show();
	}
}
