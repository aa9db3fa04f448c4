/*
 * Feeds the owned-goods list from TheAdVirtualGoods's parallel owner arrays, where one index gives
 * the icon, name, count and price of one good. Rows are built by AllItemsAdapter.buildRow, the
 * same builder the full list uses, with the owned count appended to the name.
 */
package com.dradalio.virtualgoods.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Rows of the "my goods" list: icon, name with the owned count, and price of each owned good.
 */
final class MyItemsAdapter extends BaseAdapter {
	private final TheAdVirtualGoods goods;

	MyItemsAdapter(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final int getCount() {
		// ownerCount bounds every position, so each owner array must hold at least that many
		// entries. A count of zero gives an empty list.
		return goods.ownerCount;
	}

	@Override
	public final Object getItem(int position) {
		return goods.ownerNames[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// For example, the name Potion with an owned count of 1 gives the label Potion x1.
		// convertView is ignored, so every call builds a fresh row.
		return AllItemsAdapter.buildRow(goods, position, goods.ownerIcons[position],
				goods.ownerNames[position] + " x" + goods.ownerCounts[position], goods.ownerPrices[position]);
	}
}
