/*
 * Handles touches on the detail screen's win button. When the finger lifts, it opens the points
 * wall through WinTouchListener.openWall, which is the same path the list's win button uses.
 */
package com.dradalio.virtualgoods.main;

import android.view.MotionEvent;
import android.view.View;

/**
 * The win button of the detail page: opens the points wall in WebActivity.
 */
final class DetailWinTouchListener implements View.OnTouchListener {
	private final TheAdVirtualGoods goods;

	DetailWinTouchListener(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			WinTouchListener.openWall(goods);
		}
		// Returning true for every action, ACTION_DOWN included, claims the gesture, so the later
		// ACTION_UP reaches this listener.
		return true;
	}
}
