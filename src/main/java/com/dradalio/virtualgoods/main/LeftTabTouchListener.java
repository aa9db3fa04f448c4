/*
 * Handles touches on the left tab. When the finger lifts, it clears showingMyItems and queues
 * state 2, so the list is rebuilt with every good instead of only the owned ones.
 */
package com.dradalio.virtualgoods.main;

import android.view.MotionEvent;
import android.view.View;

/**
 * The left tab: shows the list of all goods.
 */
final class LeftTabTouchListener implements View.OnTouchListener {
	private final TheAdVirtualGoods goods;

	LeftTabTouchListener(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The flag is written before the state is queued, so the rebuild triggered by state 2
			// reads the new value.
			goods.showingMyItems = false;
			TheAdVirtualGoods.changeState(goods, 2);
		}
		return true;
	}
}
