/*
 * Shows one banner ad and times it. The constructor loads the ad bitmap through AdScheduler. It
 * then either hands the bitmap to the in-layout Banner when Banner.visible is set, or builds its
 * own floating Dialog with a square image and logo beside a title and subtitle. While AdManager is
 * not initialized it also appends an impression record to LocalStore. It ends by starting a
 * CountdownTask thread that shares the shown, elapsed and dialog fields with close(), while
 * BannerClickListener reads type, url, adId, apkId and titleId.
 */
package com.dradalio.ad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Time;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dradalio.main.AdRequester;
import com.dradalio.main.AdScheduler;
import com.dradalio.main.AdSdk;
import com.dradalio.stats.AdManager;
import com.dradalio.tool.AssetImage;
import com.dradalio.tool.LocalStore;

/**
 * 广告栏视图
 */
public final class AdBannerView 
{
	     
	/**
	 * 默认广告栏 logo图片
	 */
	private AssetImage logo;
	/**
	 * 默认广告栏 背景
	 */
	private AssetImage background;
	/**
	 * 广告座位
	 */
	private int position;
	/**
	 * 广告id
	 */
	String adId;
	/**
	 * 参数id
	 */
	String apkId;
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 副标题
	 */
	private String titleExtral;
	/**
	 * 图片
	 */
	private Bitmap image;	
	/**
	 * dialog
	 */
	Dialog dialog;
	/**
	 * 展示时间
	 */
	int elapsed;
	/**
	 * 是否显示
	 */
	boolean shown;
	
	/**
	 * 类型
	 */
	String type;
	/**
	 * 链接
	 */
	String url;
	/**
	 * 标题id
	 */
	String titleId;
	
	/**
	 * 构造广告栏
	 * @param context 上下文
	 * @param position 什么位置
	 * @param id 广告id
	 * @param apkId 参数id
	 * @param title 标题
	 * @param adLink 广告图片地址
	 * @param type 类型
	 * @param url 链接
	 * @param titleId 标题id
	 * @param titleExtral 副标题
	 */
	public AdBannerView(final Context context, int position, final String id,
			final String apkId, final String title, final String adLink,
			final String type, final String url, final String titleId,final String titleExtral) {
		// 初始化参数
		this.adId = id;
		this.position = position;
		this.apkId = apkId;
		this.title = title;
		this.type = type;
		this.url = url;
		this.titleId = titleId;
		this.titleExtral = titleExtral;
		// Only type "3" passes url on to loadCachedBitmapWithSuffix as the target; every other type passes null.
		String targetURL = type.equals("3") ? url : null;
		this.image = AdScheduler.getInstance().loadCachedBitmapWithSuffix(adLink, id, context, targetURL);//取图
		// On this path no dialog is created, so dialog stays null and both close() and
		// CountdownTask skip it.
		if (Banner.visible) { //banner
			AdView.refresh();
			Banner.renderBanner(image, this.title, this.titleExtral, this.titleId);
			// shown is set at once so the countdown thread also runs for a banner rendered in the
			// layout.
			this.shown = true;
		} else { // 设置banner的高度
			int width, height;
			// Orientation 2 is landscape, where the display's width and height swap. Reading them
			// crosswise keeps one size: a 480x800 screen gives width 480 and height (int)(50 * 800
			// / 533.0) = 75 in both orientations.
			if (context.getResources().getConfiguration().orientation != 2) { // portrait 
				width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
				height = (int) (50 * (((double) context.getApplicationContext()
						.getResources().getDisplayMetrics().heightPixels / 533)));
			} else { // landscape
				width = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
				height = (int) (50 * (((double) context.getApplicationContext()
						.getResources().getDisplayMetrics().widthPixels / 533)));
			}
			// The box holds the image panel on the left and a vertical title and subtitle column
			// on the right.
			LinearLayout box = new LinearLayout(context);
			box.setOrientation(LinearLayout.HORIZONTAL);//布局 默认水平
			box.setGravity(Gravity.CENTER_VERTICAL);//重心
			// Background priority: AdSdk.backgroundDrawable, then resource id AdSdk.backgroundResId
			// when non-zero, else the bundled asset, loaded once into this.background.
			if (AdSdk.backgroundDrawable != null) // 背景图片
				box.setBackgroundDrawable(AdSdk.backgroundDrawable);
			else if (AdSdk.backgroundResId != 0) { // display式样
				box.setBackgroundResource(AdSdk.backgroundResId);
			}
			else { // 默认式样
				// A failed asset load is only printed, and the box then gets a BitmapDrawable
				// wrapping null.
				if (this.background == null) {
					try {
						// 背景框
						this.background = AssetImage.load("adimage/beijing.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// 背景
				Bitmap bg = this.background != null ? this.background.getBitmap() : null;
				box.setBackgroundDrawable(new BitmapDrawable(bg));
			}

			RelativeLayout bLeft = new RelativeLayout(context);
			// Image and logo are both height x height inside a RelativeLayout, so the logo is
			// drawn over the image. With no image the left panel stays empty and no logo is
			// loaded.
			if (image != null) {//图片和logo叠放
				ImageView adImage = new ImageView(context);
				adImage.setImageBitmap(image);//设置图片
				adImage.setLayoutParams(new  LinearLayout.LayoutParams(height, height));//设置 图片布局
				adImage.setPadding(0, 0, 0, 0);//边空
				adImage.setScaleType(ScaleType.FIT_XY);//缩放
				bLeft.addView(adImage);
				if (logo == null) {//log图层
					try {
						this.logo = AssetImage.load("adimage/log.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				ImageView logoView = new ImageView(context);
				logoView.setImageBitmap(logo != null ? logo.getBitmap() : null);
				logoView.setPadding(0, 0, 0, 0);
				logoView.setLayoutParams(new LinearLayout.LayoutParams(
						height, height));
				logoView.setScaleType(ScaleType.FIT_XY);
				bLeft.addView(logoView);
			}
			box.addView(bLeft);//放入左面
			
									
			LinearLayout bRight = new LinearLayout(context);
			bRight.setOrientation(LinearLayout.VERTICAL);//垂直
			bRight.setGravity(Gravity.CENTER_VERTICAL);//重心垂直中心
			TextView text = new TextView(context);			
			text.setText(this.title);
			text.setSingleLine();
			text.setTextSize(AdSdk.textSize);//设置字体大小
			text.setShadowLayer(AdSdk.shadowRadius, AdSdk.shadowDx, AdSdk.shadowDy,
					AdSdk.shadowColor);//设置字体阴影
			text.setPadding(2, 0, 0, 4);//设置填充首行
			text.setGravity(Gravity.CENTER_VERTICAL);//重心
			text.setTextColor(AdSdk.textColor);//设置字体颜色
			bRight.addView(text);
			LinearLayout linebox = new LinearLayout(context);
			linebox.setPadding(0, 2, 0, 0);//填充
			bRight.addView(linebox);
			TextView dText = new TextView(context);		
			dText.setText(this.titleExtral);
			dText.setSingleLine();
			// The subtitle is 4 units smaller than the title and uses a fixed dark grey, not
			// AdSdk.textColor.
			dText.setTextSize(AdSdk.textSize - 4);
			dText.setShadowLayer(AdSdk.shadowRadius, AdSdk.shadowDx, AdSdk.shadowDy,
					AdSdk.shadowColor);
			dText.setPadding(2, 0, 4, 4);
			dText.setGravity(Gravity.CENTER_VERTICAL);
			dText.setTextColor(0xff333333);
			bRight.addView(dText);
			box.addView(bRight);
			
			// 设置布局
			try {
				// If the Dialog constructor throws, dialog stays null, the setup below is skipped
				// and shown stays false, so the countdown thread ends at once. If only show()
				// throws, dialog is already set and the setup still runs.
				dialog = new Dialog(context,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setContentView(box);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (dialog != null) {
				final Window window = dialog.getWindow();
				// These flags keep key focus with the app and pass touches outside the banner to
				// the windows behind it. Clearing DIM_BEHIND stops the screen from darkening.
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.getWindow().setLayout(width, height);
				
				// 100 selects AdTheme's gravity and x/y offsets; any other value is used directly
				// as the gravity.
				if (position == 100) { // 自定义位置
					window.setGravity(AdTheme.bannerGravity);
					WindowManager.LayoutParams params = 
						window.getAttributes();
					params.x = AdTheme.bannerX;
					params.y = AdTheme.bannerY;
					window.setAttributes(params);
				}
				else {
					window.setGravity(position);
				}
				box.setOnClickListener(new BannerClickListener(this, context));//点击事件
				this.shown = true;
			}
		}
		// 控制展示逻辑
		if (!AdManager.initialized) {//未初始化时记录展示
			JSONObject object = new JSONObject();
			try {
				Time time = new Time();
				time.setToNow();//获取本地时间
				int year = time.year;
				// Time.month counts from 0. The addtime parts are joined without zero padding.
				int month = time.month+1;
				int day = time.monthDay;
				int hour = time.hour;
				int minute = time.minute;
				int second = time.second;
				object.put("ad_id", id);
				object.put("ad_type", "3");//类型3 banner
				object.put("app_list_id", apkId);
				object.put("market_list_id", AdManager.marketId);
				object.put("imei", AdManager.deviceInfo.imei);
				// The recorded position comes from AdSdk.adPosition or AdTheme.bannerGravity, not
				// from the position argument.
				if(position != 100)
					object.put("ad_position", AdSdk.adPosition);//位置
				else
					object.put("ad_position", AdTheme.bannerGravity);//位置
				object.put("addtime", "" + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second );//操作时间
			} catch (JSONException e) {
				e.printStackTrace();
			}
			/*****************本地化*****************/
			if (LocalStore.read(context).equals("")) {//看本地是否保存过
				try {
					JSONArray array = new JSONArray();
					array.put(AdManager.pvCount, object);//换做一个JSONArray
					LocalStore.save(array.toString(), context);//本地化
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					// If the stored text is not valid JSON the record is dropped, yet pvCount
					// below still advances.
					JSONArray array = new JSONArray(LocalStore.read(context));
					array.put(AdManager.pvCount, object);
					LocalStore.save(array.toString(), context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			AdManager.pvCount++;//记数器+1
		}
		// 启动展示计时线程
		new Thread(new CountdownTask(this, context)).start();//开启线程
	}
	
	/**
	 * 关闭广告栏
	 */
	public final void close() {//关闭
		// Clearing shown ends the CountdownTask loop at its next check.
		this.shown = false;
		if(dialog != null) {
			dialog.dismiss();//释放dialog
		}
		
		if (dialog != null) {
			dialog.cancel();//取消dialog
		}

	}
}
