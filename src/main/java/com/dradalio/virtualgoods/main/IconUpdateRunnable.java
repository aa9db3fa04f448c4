/*
 * Sets the loading label to a one-based progress count built from a zero-based icon index. For
 * example, index 2 with an itemCount of 5 shows read 3/5. The label is a view, so run belongs on
 * the UI thread.
 */
package com.dradalio.virtualgoods.main;

/**
 * Shows on the loading screen how many of the goods' icons have been loaded.
 */
final class IconUpdateRunnable implements Runnable {
	private final TheAdVirtualGoods goods;
	private final int index;

	IconUpdateRunnable(TheAdVirtualGoods goods, int index) {
		this.goods = goods;
		this.index = index;
	}

	@Override
	public final void run() {
		goods.loadingText.setText("read " + (index + 1) + "/" + goods.itemCount);
	}
}
