/*
 * Opens the points wall when the finger lifts from the list's win button. The static openWall
 * builds an explicit intent for WebActivity that carries the wall address under responseURL.
 * DetailWinTouchListener calls openWall too, so both buttons open the same page.
 */
package com.dradalio.virtualgoods.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.dradalio.ad.WebActivity;

/**
 * The win button of the list: opens the points wall (wallUrl) in WebActivity.
 */
final class WinTouchListener implements View.OnTouchListener {
	private final TheAdVirtualGoods goods;

	WinTouchListener(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			openWall(goods);
		}
		return true;
	}

	/** Starts WebActivity on the points wall; DetailWinTouchListener opens it here too. */
	static void openWall(TheAdVirtualGoods goods) {
		Intent intent = new Intent();
		// Naming the class with the goods activity as context makes the intent explicit, so it
		// always starts WebActivity.
		intent.setClass(goods, WebActivity.class);
		Bundle extras = new Bundle();
		// WebActivity reads its page address from the responseURL extra, as the tests check on the
		// started intent.
		extras.putString("responseURL", goods.wallUrl);
		intent.putExtras(extras);
		goods.startActivity(intent);
	}
}
