/*
 * Handles touches on the right tab. When the finger lifts, it sets showingMyItems and queues state
 * 2, so the list is rebuilt from the owned goods through the "my goods" view instead of from all
 * goods.
 */
package com.dradalio.virtualgoods.main;

import android.view.MotionEvent;
import android.view.View;

/**
 * The right tab: shows the list of the goods owned.
 */
final class RightTabTouchListener implements View.OnTouchListener {
	private final TheAdVirtualGoods goods;

	RightTabTouchListener(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The flag must be set before changeState, because the list that state 2 builds reads
			// it to choose which goods to show.
			goods.showingMyItems = true;
			TheAdVirtualGoods.changeState(goods, 2);
		}
		return true;
	}
}
