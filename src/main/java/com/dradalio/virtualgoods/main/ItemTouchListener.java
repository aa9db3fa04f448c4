/*
 * Handles touches on one row of the goods list. Pressing paints the row light gray. Lifting
 * restores the normal colour, records the row's index as the selected good and queues state 3. A
 * cancelled gesture only restores the colour.
 */
package com.dradalio.virtualgoods.main;

import android.view.MotionEvent;
import android.view.View;

import com.dradalio.ad.AdTheme;

/**
 * A list row: highlighted while pressed; released, it opens the detail of its good.
 */
final class ItemTouchListener implements View.OnTouchListener {
	private final TheAdVirtualGoods goods;
	private final View view;
	private final int index;

	ItemTouchListener(TheAdVirtualGoods goods, View view, int index) {
		this.goods = goods;
		this.view = view;
		this.index = index;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundColor(AdTheme.colorLightGray);
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundColor(AdTheme.textColor);
				// selectedIndex must be set before changeState(3), because state 3 builds the
				// detail of whichever good is selected at that moment.
				goods.selectedIndex = index;
				TheAdVirtualGoods.changeState(goods, 3);
				break;
			case MotionEvent.ACTION_CANCEL:
				// The list takes over the gesture when it scrolls.
				view.setBackgroundColor(AdTheme.textColor);
				break;
		}
		// Returning true claims the gesture from ACTION_DOWN onward, which is what lets UP and
		// CANCEL arrive here.
		return true;
	}
}
