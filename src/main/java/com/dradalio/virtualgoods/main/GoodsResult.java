/*
 * Holds the result code that the goods activity passes to setResult when SyncRunnable finishes it
 * with the owned counts.
 */
package com.dradalio.virtualgoods.main;

import android.app.Activity;

/**
 * The result code TheAdVirtualGoods returns with the owned goods' counts (vgid -> count).
 */
public final class GoodsResult {
	public static final int resultCode = Activity.RESULT_OK;
}
