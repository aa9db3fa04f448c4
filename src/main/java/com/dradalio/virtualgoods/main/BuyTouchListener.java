package com.dradalio.virtualgoods.main;

import android.view.MotionEvent;
import android.view.View;

/**
 * The buy button of the detail page: asks to confirm spending the good's price.
 */
final class BuyTouchListener implements View.OnTouchListener {
	private final TheAdVirtualGoods goods;

	BuyTouchListener(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			TheAdVirtualGoods.showConfirmDialog(goods, "确定花费" + goods.itemPrices[goods.selectedIndex]
					+ goods.vbName + "购买" + goods.itemNames[goods.selectedIndex] + "?");
		}
		return true;
	}
}
