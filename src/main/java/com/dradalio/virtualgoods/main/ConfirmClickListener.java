package com.dradalio.virtualgoods.main;

import android.content.DialogInterface;
import android.graphics.Bitmap;

/**
 * "Yes" of the buy confirmation: spends the selected good's price through the ad server
 * (VirtualGoodsApi.charge, whose PurchaseResultTask reports the answer and opens the points wall
 * on a short balance). On success the balance drops by the price, the good is counted among the
 * owned goods, and the detail page is rebuilt.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private final TheAdVirtualGoods goods;

	ConfirmClickListener(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		final int index = goods.selectedIndex;
		final int price = Integer.parseInt(goods.itemPrices[index]);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// charge does network I/O, so it runs off the UI thread.
				String result = VirtualGoodsApi.charge(goods, price, goods.itemNames[index]);
				if ("Success".equals(result)) {
					goods.handler.post(new Runnable() {
						@Override
						public void run() {
							addOwned(goods, index, price);
							TheAdVirtualGoods.changeState(goods, 3);
						}
					});
				}
			}
		}).start();
	}

	/** Lowers the balance and adds one of item index to the owned goods. */
	private static void addOwned(TheAdVirtualGoods goods, int index, int price) {
		goods.balance = String.valueOf(Integer.parseInt(goods.balance) - price);
		for (int k = 0; k < goods.ownerCount; k++) {
			if (goods.ownerIds[k].equals(goods.itemIds[index])) {
				goods.ownerCounts[k] = String.valueOf(Integer.parseInt(goods.ownerCounts[k]) + 1);
				return;
			}
		}
		int n = goods.ownerCount;
		goods.ownerIds = append(goods.ownerIds, n, goods.itemIds[index]);
		goods.ownerNames = append(goods.ownerNames, n, goods.itemNames[index]);
		goods.ownerDescs = append(goods.ownerDescs, n, goods.itemDescs[index]);
		goods.ownerPrices = append(goods.ownerPrices, n, goods.itemPrices[index]);
		goods.ownerTypes = append(goods.ownerTypes, n, goods.itemTypes[index]);
		goods.ownerMaxNums = append(goods.ownerMaxNums, n, goods.itemMaxNums[index]);
		goods.ownerIconUrls = append(goods.ownerIconUrls, n, goods.itemIconUrls[index]);
		goods.ownerMatchedIds = append(goods.ownerMatchedIds, n, goods.itemIds[index]);
		goods.ownerCounts = append(goods.ownerCounts, n, "1");
		Bitmap[] icons = new Bitmap[n + 1];
		if (n > 0) {
			System.arraycopy(goods.ownerIcons, 0, icons, 0, n);
		}
		icons[n] = goods.itemBitmaps[index];
		goods.ownerIcons = icons;
		goods.ownerCount = n + 1;
	}

	/** Returns the first n entries of array followed by value. */
	private static String[] append(String[] array, int n, String value) {
		String[] result = new String[n + 1];
		if (n > 0) {
			System.arraycopy(array, 0, result, 0, n);
		}
		result[n] = value;
		return result;
	}
}
