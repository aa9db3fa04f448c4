package com.dradalio.virtualgoods.main;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradalio.ad.AdTheme;

/**
 * Rows of the "all goods" list: icon, name and price of each good; a tapped row opens its detail.
 */
final class AllItemsAdapter extends BaseAdapter {
	private final TheAdVirtualGoods goods;

	AllItemsAdapter(TheAdVirtualGoods goods) {
		this.goods = goods;
	}

	@Override
	public final int getCount() {
		return goods.itemCount;
	}

	@Override
	public final Object getItem(int position) {
		return goods.itemNames[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return buildRow(goods, position, goods.itemBitmaps[position], goods.itemNames[position],
				goods.itemPrices[position]);
	}

	/**
	 * Builds one row (icon and name on the left, price on the right) and attaches the row's
	 * touch listener. MyItemsAdapter builds its rows here too.
	 */
	static View buildRow(TheAdVirtualGoods goods, int position, Bitmap iconBitmap, String name, String price) {
		RelativeLayout row = new RelativeLayout(goods.context);
		row.setBackgroundColor(AdTheme.textColor);
		LinearLayout iconLayout = new LinearLayout(goods.context);
		iconLayout.setOrientation(LinearLayout.HORIZONTAL);
		iconLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView icon = new ImageView(goods.context);
		icon.setImageBitmap(iconBitmap);
		icon.setLayoutParams(new LinearLayout.LayoutParams(65, 65));
		icon.setPadding(10, 10, 10, 10);
		iconLayout.addView(icon);
		TextView nameText = new TextView(goods.context);
		nameText.setTextSize(15.0F);
		nameText.setTextColor(-16777216);
		nameText.setText(name);
		iconLayout.addView(nameText);
		row.addView(iconLayout);
		RelativeLayout priceLayout = new RelativeLayout(goods.context);
		priceLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		priceLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 65));
		TextView priceText = new TextView(goods.context);
		priceText.setTextSize(14.0F);
		priceText.setTextColor(-16777216);
		priceText.setText(price);
		priceText.setPadding(0, 0, 13, 0);
		priceLayout.addView(priceText);
		row.addView(priceLayout);
		TheAdVirtualGoods.setItemTouchListener(goods, row, position);
		return row;
	}
}
