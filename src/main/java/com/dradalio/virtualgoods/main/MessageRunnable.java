/*
 * When run, passes its text to TheAdVirtualGoods.postMessage. It carries only the target activity
 * and the message, so it can be handed to a new Thread and started from any thread.
 */
package com.dradalio.virtualgoods.main;

/**
 * Runs on its own thread and hands the message to the UI thread to be shown.
 */
final class MessageRunnable implements Runnable {
	private final TheAdVirtualGoods goods;
	private final String msg;

	MessageRunnable(TheAdVirtualGoods goods, String msg) {
		this.goods = goods;
		this.msg = msg;
	}

	@Override
	public final void run() {
		TheAdVirtualGoods.postMessage(goods, msg);
	}
}
