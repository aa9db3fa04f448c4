/*
 * Bound to the main looper, so every state message runs on the UI thread whichever thread queued
 * it. Each message first refreshes the screen size and then builds the screen for its state. State
 * 1 shows the list in its loading form and starts loadGoods on a new thread. State 2 shows the
 * finished list. State 3 shows the selected good's detail.
 */
package com.dradalio.virtualgoods.main;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Builds the screen for the state that TheAdVirtualGoods.setState queues: 1 is the list while
 * loading (and starts loading the goods), 2 the goods list, 3 the detail of the selected good.
 */
final class UiHandler extends Handler {
	private final TheAdVirtualGoods goods;

	UiHandler(TheAdVirtualGoods goods) {
		super(Looper.getMainLooper());
		this.goods = goods;
	}

	@Override
	public final void handleMessage(Message msg) {
		TheAdVirtualGoods.updateScreenSize(goods);
		switch (msg.what) {
			case 1:
				// isLoading is set before showGoodsList, so the list is built in its loading form.
				// State 2 clears the flag before rebuilding the same list.
				goods.isLoading = true;
				TheAdVirtualGoods.showGoodsList(goods);
				// The goods are fetched off the UI thread; loadGoods ends by queueing state 2.
				new Thread(new Runnable() {
					@Override
					public void run() {
						TheAdVirtualGoods.loadGoods(goods);
					}
				}).start();
				break;
			case 2:
				goods.isLoading = false;
				TheAdVirtualGoods.showGoodsList(goods);
				break;
			case 3:
				TheAdVirtualGoods.showGoodsDetail(goods);
				break;
			// An unknown state changes nothing except the screen size that was already refreshed.
			default:
				break;
		}
	}
}
