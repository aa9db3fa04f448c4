/*
 * Runs a full-screen activity that fetches a virtual-goods catalogue and the user's owned goods,
 * then shows them as a list screen and a detail screen. Each screen change goes through setState,
 * which stores the state number and sends it to the UI handler; loadGoods, the static builders and
 * the listener classes all read and write this activity's fields. loadGoods downloads and decodes
 * the catalogue into parallel arrays, the item arrays and the owner arrays, plus the balance and
 * currency name. showGoodsList and showGoodsDetail read those arrays at selectedIndex to rebuild
 * the content view. Pressing back from the list either syncs owned goods on a worker thread or
 * returns a result and finishes.
 */
package com.dradalio.virtualgoods.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dradalio.ad.AdTheme;
import com.dradalio.ad.Base64Codec;
import com.dradalio.main.DeviceInfo;
import com.dradalio.stats.AdManager;
import com.dradalio.tool.AssetImage;
import com.dradalio.tool.ColorUtil;
import com.dradalio.tool.NetUtil;

/**
 * 自定义虚拟货币
 */

public class TheAdVirtualGoods extends Activity  {

	/**
	 * Set to this in onCreate, so static helpers can pass it wherever an Android Context is
	 * needed.
	 */
	TheAdVirtualGoods context;
	
	//是否已设置返回结果
	public static boolean resultSet = false;
	
	/**
	 * When true, appId comes from the launching Intent's "appid" extra; otherwise the fixed value
	 * below is used.
	 */
	private boolean useIntentAppId = true;
	String appId;
	
	/**
	 * Kept equal to state by setState; onConfigurationChanged re-sends it so the current screen is
	 * built again at the new size.
	 */
	private int lastState;
	/**
	 * Read by onKeyDown: in state 2 back syncs or exits, and in any other state back returns to
	 * state 2.
	 */
	private int state = 0;
	
	/**
	 * Length of every item* array and of itemBitmaps; loadGoods resets it to 0 when the JSON is
	 * malformed.
	 */
	int itemCount = 0;
	/**
	 * Length of every owner* array and of ownerIcons; a nonzero value makes back start a sync
	 * instead of exiting.
	 */
	int ownerCount = 0;
	/**
	 * Shown as text; loadGoods keeps the server string and turns an empty one into "0".
	 */
	String balance = "0";

	/**
	 * Index into the item arrays when showingMyItems is false, and into the owner arrays when it
	 * is true.
	 */
	int selectedIndex = 0;
	
	//View
	ImageButton leftTabButton, rightTabButton;
	/**
	 * Rebuilt by each screen builder, so these refer to the views of the screen shown most
	 * recently.
	 */
	Button winButton, buyButton;

	//场景中的控件
	ListView itemList;
	/**
	 * loadingText is non-null once a loading list screen has been built; loadGoods checks it
	 * before posting icon updates.
	 */
	TextView headerText, loadingText;
		
	/**
	 * Created only when the list is built with isLoading false, so before that they may be null.
	 */
	BaseAdapter allItemsAdapter, myItemsAdapter;

	/**
	 * Holds the title bar, the column headers and either the list or the loading spinner.
	 */
	RelativeLayout contentLayout;
	
	/**
	 * Loaded on first use in loadGoods; its bitmap fills any icon slot whose download returned
	 * null.
	 */
	AssetImage errorImage;
		
	/**
	 * Tab button images: the list screen chooses between each pair according to showingMyItems.
	 */
	AssetImage myBuyImage, buyImage, myBuysImage, buysImage;
	
	//用于屏幕适配的布局参数
	RelativeLayout.LayoutParams wrapLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Single LayoutParams instances shared by several views and reused on every rebuild.
	 */
	RelativeLayout.LayoutParams matchWidthParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams fillLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * Static and shared by all instances; updateScreenSize sets all three, onConfigurationChanged
	 * only width and height.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Larger of width and height; comparing it with screenHeight picks the portrait (854) or
	 * landscape (480) base for scaled sizes.
	 */
	public static int screenMax;

	/**
	 * No code here reads pageTitle.
	 */
	String pageTitle;
	/** 虚拟币的名称 */
	String vbName = "";
	/**
	 * Selects owned goods instead of the full catalogue in both screens, and hides the buy button
	 * on the detail screen.
	 */
	boolean showingMyItems = false;
	//是否正在加载
	boolean isLoading = true;

	//响应函数的Handler
	UiHandler handler = new UiHandler(this);
	
	/**
	 * Parallel arrays indexed 0..ownerCount-1; ownerMatchedIds[k] is set only when owner k's id
	 * also appears in the catalogue.
	 */
	String ownerIds[], ownerNames[], ownerDescs[], ownerPrices[], ownerTypes[],
		ownerCounts[], ownerMatchedIds[], ownerMaxNums[];
	/**
	 * Parallel arrays indexed 0..itemCount-1, filled from the "data" array of the response.
	 */
	String itemIds[], itemNames[], itemDescs[], itemPrices[], itemTypes[],
		itemMaxNums[], itemIconUrls[];
	/**
	 * Built in loadGoods from the same encoded request as the goods URL, whether or not the
	 * download worked.
	 */
	String wallUrl;
	
	/**
	 * Never left null after a successful parse: an icon that fails to load gets errorImage's
	 * bitmap.
	 */
	Bitmap itemBitmaps[], ownerIcons[];
	
	String ownerIconUrls[];
	/**
	 * Downloads icons keyed by appId plus the goods id, so owned goods and catalogue entries with
	 * the same id share a key.
	 */
	GoodsImageLoader imageLoader;
	
	/**
	 * Design heights in pixels, scaled to the screen by the ratio height/854 in portrait or
	 * height/480 in landscape.
	 */
	int headerHeight = 50;//标题栏高度
	int tabHeight = 35;
	int footerHeight = 80;//购买按钮栏高度
	int gapHeight = 14;//间隔高度
	int detailHeight = 65;//商品信息高度
	int imageRowHeight = 120;//图片栏高度
	int balanceHeight = 65;//货币余额高度

	/**
	 * Eight-value corner arrays handed to ColorUtil drawables; partialRadii keeps 5 only in its
	 * first four entries.
	 */
	float zeroRadii[] = {0,0,0,0,0,0,0,0};
	float fiveRadii[] = {5,5,5,5,5,5,5,5};
	float partialRadii[] = {5,5,5,5,0,0,0,0};

	public TheAdVirtualGoods()
	{
		// 未使用的布局参数与圆角数组
		new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		float leftRadii[] = {5,5,0,0,0,0,5,5};
		float rightRadii[] = {0,0,5,5,5,5,0,0};
	}

	/**
	 * Runs MessageRunnable on a new thread rather than on the caller's thread.
	 */
	public final void showMessage (String msg)
	{
		new Thread (new MessageRunnable(this, msg)).start();
	}

	/**
	 * Needs the activity to handle configuration changes itself; otherwise Android recreates it
	 * and this is not called.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// screenMax is left unchanged here, so the 854/480 base choice keeps the orientation from
		// the last updateScreenSize call.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		setState(lastState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Must come before any content view is set, or requestWindowFeature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		imageLoader = new GoodsImageLoader();

		context = this;
		try
		{
			// The null checks make each image load only once per instance; an IOException leaves
			// the rest of the images unloaded.
			if (myBuyImage == null)
			{
				myBuyImage = AssetImage.load("adimage/mybuy.png");
			}
			if (buyImage == null)
			{
				buyImage = AssetImage.load("adimage/buy.png");
			}
			if (myBuysImage == null)
			{
				myBuysImage = AssetImage.load("adimage/mybuys.png");
			}
			if (buysImage == null)
			{
				buysImage = AssetImage.load("adimage/buys.png");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Makes sure a directory and an empty database file exist under the storage path before
		// any goods are loaded.
		if (NetUtil.getSdCardPath() != "null")
		{
			File dir = new File(NetUtil.getSdCardPath()+"/JuZiAD");
			File file = new File(NetUtil.getSdCardPath()+"/JuZiAD/JuZiGoods.db");
			if  (!dir.exists())
			{
				dir.mkdirs();//建立目录
			}
			if(!file.exists())
			{
			  try {
				  file.createNewFile();
			  }catch (IOException e)
			  {
				  e.printStackTrace();
			  }
			}			
		}

		if (useIntentAppId)
		{
			// Requires the launching Intent to carry extras with an "appid" string; with no extras
			// the getString call fails.
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			appId = bundle.getString("appid");
		}
		else
		{
			appId = "3";
		}
		
		// Starts the state sequence; loadGoods finishes by moving to state 2.
		setState (1);
	}
	
	/**
	 * Builds {"data":{"app_list_id":…,"imei":…,"market_list_id":…}} from AdManager statics; a
	 * JSONException is swallowed, returning whatever was put so far.
	 */
	static JSONObject buildRequestJson()
	{
		JSONObject data = new JSONObject ();
		JSONObject json = new JSONObject ();
		try {
			data.put("app_list_id", AdManager.appId);
			data.put("imei", AdManager.deviceInfo.imei);
			data.put("market_list_id", AdManager.marketId);
			json.put("data", data);
		} catch (JSONException e) {
		}
		
		return json;
	}
	
	/**
	 * The handler receives msg.what equal to the new state, so the screen is built on the
	 * handler's thread, not necessarily the caller's.
	 */
	private void setState (int newState)
	{
		state = newState;
		lastState = newState;
		Message msg = new Message ();
		msg.what = newState;
		handler.sendMessage (msg);
	}

	//在布局中加入一段按屏幕高度缩放的空白
	final void addSpacer(LinearLayout layout, int height)
	{
		// Example: height 14 on a 1280-pixel-tall portrait screen gives 1280 × 14 / 854 = 20.98,
		// truncated to 20 pixels.
		LinearLayout spacer = new LinearLayout(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenMax == screenHeight ? (int) (screenHeight * (height / 854.0)) : (int) (screenHeight * (height / 480.0))));
		layout.addView(spacer);
	}

	/**
	 * Must run before the builders, since they all read the static screen sizes and screenMax.
	 */
	static void updateScreenSize(TheAdVirtualGoods goods)
	{
		Display display = goods.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		if (screenWidth > screenHeight)
		{
			screenMax = screenWidth;
		}
		else
		{
			screenMax = screenHeight;
		}
	}

	/**
	 * Each list row gets its own listener carrying its index, which becomes selectedIndex when the
	 * row is chosen.
	 */
	static void setItemTouchListener(TheAdVirtualGoods goods, View view, int index)
	{
		view.setOnTouchListener(new ItemTouchListener(goods, view, index));
	}

	static void showConfirmDialog(TheAdVirtualGoods goods, String msg)
	{
		// The positive button runs ConfirmClickListener; the negative one uses
		// CancelClickListener.
		new AlertDialog.Builder(goods.context).setMessage(msg).setPositiveButton("是", new ConfirmClickListener(goods))
				.setNegativeButton("否", new CancelClickListener()).show();
	}
	
	/**
	 * Returns null when no network is reported or when any step throws; otherwise the whole body
	 * decoded as UTF-8 with line breaks removed.
	 */
	final String downloadText (String url)
	{
		String result = null;
		if (!NetUtil.isNetworkAvailable(context))
			return result;

		HttpURLConnection conn = null;
		try
		{
			URL u = new URL(url);
			//按接入点类型选择代理
			if (AdManager.deviceInfo.proxyType == 2)
			{
				// The proxy host depends on deviceInfo.proxyType; types other than 2 and 8 connect
				// directly.
				conn = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.172", 80)));
			}
			else if (AdManager.deviceInfo.proxyType == 8)
			{
				conn = (HttpURLConnection)u.openConnection(new Proxy(Proxy.Type.HTTP, 
						new InetSocketAddress("10.0.0.200", 80)));
			}
			else
			{
				conn = (HttpURLConnection)u.openConnection();
			}			

			// The connect and each read are bounded at 5000 ms.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			// readLine drops line terminators, so a multi-line body comes back joined with no
			// separator.
			String line = reader.readLine();
			StringBuffer buffer = new StringBuffer("");
			
			 while (line != null)
			 {
				 buffer.append(line);
				 line = reader.readLine();
			 }
	           
			 result = buffer.toString();
			 reader.close();
			 is.close();
			 is = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both the success and the failure path, so the connection is always released
			// after a call.
			if (conn != null)
				conn.disconnect();
		}
		
		return result;	
	}

	/**
	 * Blocks on the network through downloadText, then hands off to the list screen with
	 * setState(2) whether or not the download worked.
	 */
	static void loadGoods(TheAdVirtualGoods goods)
	{
		resultSet = false;
		// Rebuilt before the request because buildRequestJson reads imei, and downloadText reads
		// proxyType, from it.
		AdManager.deviceInfo = new DeviceInfo(goods.context);
		// The request JSON is Base64-encoded into the URL path, so the whole request is a single
		// GET.
		String goodsUrl = AdManager.baseUrl + "/ad/vgoodva/"
				+ Base64Codec.encode(buildRequestJson().toString().getBytes());
		String response = goods.downloadText(goodsUrl);
		String text;
		if (response != null)
		{
			try
			{
				// An empty body is treated like a failed download; a body that fails Base64
				// decoding also ends as null.
				if (!response.equals(""))
				{
					text = new String(Base64Codec.decode(response));
				}
				else
				{
					text = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				text = null;
			}
		}
		else
		{
			text = null;
		}
		goods.wallUrl = AdManager.baseUrl + "/ad/wallva/"
				+ Base64Codec.encode(buildRequestJson().toString().getBytes());
		try
		{
			if (goods.errorImage == null)
			{
				goods.errorImage = AssetImage.load("adimage/error.png");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (text != null)
		{
			try
			{
				JSONObject json = new JSONObject(text);
				JSONArray items = json.getJSONArray("data");
				goods.balance = json.getString("balance");
				// getString throws on a missing key rather than returning null, so any missing
				// field lands in the JSONException branch.
				if (goods.balance != null && goods.balance.equals(""))
				{
					goods.balance = "0";
				}
				goods.vbName = json.getString("vbname");
				goods.itemCount = items.length();
				goods.itemIconUrls = new String[goods.itemCount];
				goods.itemBitmaps = new Bitmap[goods.itemCount];
				goods.itemNames = new String[goods.itemCount];
				goods.itemDescs = new String[goods.itemCount];
				goods.itemPrices = new String[goods.itemCount];
				goods.itemTypes = new String[goods.itemCount];
				goods.itemMaxNums = new String[goods.itemCount];
				goods.itemIds = new String[goods.itemCount];
				// First pass reads the text fields and fills every icon slot with the error
				// bitmap, so the list can draw before any icon arrives.
				for (int i = 0; i < goods.itemCount; i++)
				{
					JSONObject item = (JSONObject) items.get(i);
					goods.itemIds[i] = item.getString("vgid");
					goods.itemNames[i] = item.getString("name");
					goods.itemPrices[i] = item.getString("price");
					goods.itemIconUrls[i] = item.getString("icon");
					goods.itemDescs[i] = item.getString("desc");
					goods.itemTypes[i] = item.getString("vgtype");
					goods.itemMaxNums[i] = item.getString("maxnum");
					// A JSON null maxnum arrives as the text "null" and is replaced by the
					// unlimited label shown on the detail screen.
					if (goods.itemMaxNums[i].equals("null"))
					{
						goods.itemMaxNums[i] = "无限制";
					}
					if (goods.itemBitmaps[i] == null)
					{
						goods.itemBitmaps[i] = goods.errorImage.getBitmap();
					}
				}
				// Second pass downloads each icon; the error bitmap is kept in any slot whose
				// download returns null.
				for (int i = 0; i < goods.itemCount; i++)
				{
					items.get(i);
					goods.itemBitmaps[i] = goods.imageLoader.getBitmap(goods.itemIconUrls[i],
							goods.appId + goods.itemIds[i], goods.context);
					if (goods.itemBitmaps[i] == null)
					{
						goods.itemBitmaps[i] = goods.errorImage.getBitmap();
					}
					// Posts one update per icon only when a loading screen has already been built;
					// otherwise the icons are just stored.
					if (goods.loadingText != null)
					{
						goods.handler.post(new IconUpdateRunnable(goods, i));
					}
				}
				// Owner fields follow the same pattern, with ownercnt added for the
				// bought-quantity line of the detail screen.
				JSONArray owners = json.getJSONArray("owner");
				goods.ownerCount = owners.length();
				goods.ownerIconUrls = new String[goods.ownerCount];
				goods.ownerIcons = new Bitmap[goods.ownerCount];
				goods.ownerNames = new String[goods.ownerCount];
				goods.ownerDescs = new String[goods.ownerCount];
				goods.ownerPrices = new String[goods.ownerCount];
				goods.ownerTypes = new String[goods.ownerCount];
				goods.ownerMaxNums = new String[goods.ownerCount];
				goods.ownerIds = new String[goods.ownerCount];
				goods.ownerMatchedIds = new String[goods.ownerCount];
				goods.ownerCounts = new String[goods.ownerCount];
				for (int i = 0; i < goods.ownerCount; i++)
				{
					JSONObject owner = (JSONObject) owners.get(i);
					goods.ownerIds[i] = owner.getString("vgid");
					goods.ownerNames[i] = owner.getString("name");
					goods.ownerPrices[i] = owner.getString("price");
					goods.ownerIconUrls[i] = owner.getString("icon");
					goods.ownerDescs[i] = owner.getString("desc");
					goods.ownerTypes[i] = owner.getString("vgtype");
					goods.ownerMaxNums[i] = owner.getString("maxnum");
					goods.ownerCounts[i] = owner.getString("ownercnt");
					if (goods.ownerMaxNums[i].equals("null"))
					{
						goods.ownerMaxNums[i] = "无限制";
					}
					if (goods.ownerIcons[i] == null)
					{
						goods.ownerIcons[i] = goods.errorImage.getBitmap();
					}
				}
				//已拥有的物品复用商品列表中已下载的图标
				for (int i = 0; i < goods.itemCount; i++)
				{
					for (int k = 0; k < goods.ownerCount; k++)
					{
						if (goods.itemIds[i].equals(goods.ownerIds[k]))
						{
							goods.ownerMatchedIds[k] = goods.ownerIds[k];
							goods.ownerIcons[k] = goods.itemBitmaps[i];
						}
					}
				}
				for (int i = 0; i < goods.ownerCount; i++)
				{
					// An unmatched entry holds null, and equals(null) is false, so every owner
					// that has no catalogue entry gets its own download.
					if (!goods.ownerIds[i].equals(goods.ownerMatchedIds[i]))
					{
						owners.get(i);
						goods.ownerIcons[i] = goods.imageLoader.getBitmap(goods.ownerIconUrls[i],
								goods.appId + goods.ownerIds[i], goods.context);
						if (goods.ownerIcons[i] == null)
						{
							goods.ownerIcons[i] = goods.errorImage.getBitmap();
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// a malformed goods list is shown as none, with the failure message
				goods.itemCount = 0;
				goods.showMessage("网络连接失败,请重新开启");
			}
		}
		else
		{
			// This message shows when nothing usable came back; a parse error shows it above.
			goods.showMessage("网络连接失败,请重新开启");
		}
		// Runs on every path, including the failures, so the screen always leaves the loading
		// state.
		goods.setState(2);
	}

	/**
	 * Static wrapper so the helper classes can change state without calling the private setState.
	 */
	static void changeState(TheAdVirtualGoods goods, int newState)
	{
		goods.setState(newState);
	}

	/**
	 * Runs MessageShowRunnable on the handler's thread, unlike showMessage, which uses a new
	 * thread.
	 */
	static void postMessage(TheAdVirtualGoods goods, String msg)
	{
		goods.handler.post(new MessageShowRunnable(goods, msg));
	}

	/**
	 * Rebuilds the whole list screen from current fields; while isLoading is true it shows a
	 * spinner and loadingText instead of the list.
	 */
	static void showGoodsList(TheAdVirtualGoods goods)
	{
		RelativeLayout root = new RelativeLayout(goods.context);
		root.setLayoutParams(goods.fillLayoutParams);
		root.setBackgroundColor(AdTheme.backgroundColor);
		LinearLayout page = new LinearLayout(goods.context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(-5658455);
		LinearLayout balanceBar = new LinearLayout(goods.context);
		balanceBar.setBackgroundDrawable(ColorUtil.createDrawable(AdTheme.backgroundColor, 1.0F, -16777216, goods.zeroRadii));
		balanceBar.setPadding(3, 3, 0, 3);
		balanceBar.setGravity(Gravity.CENTER);
		LinearLayout balanceBox = new LinearLayout(goods.context);
		// Leaves 20 pixels of screen width around the balance box.
		balanceBox.setLayoutParams(new LinearLayout.LayoutParams(screenWidth - 20, ViewGroup.LayoutParams.WRAP_CONTENT));
		balanceBox.setBackgroundDrawable(ColorUtil.createDrawable(-11382446, 1.0F, -16777216, goods.fiveRadii));
		balanceBox.setPadding(5, 5, 5, 5);
		TextView balanceText = new TextView(goods.context);
		balanceText.setText("你拥有" + goods.vbName + "：" + goods.balance);
		balanceText.setTextColor(AdTheme.textColor);
		balanceText.setPadding(3, 3, 6, 3);
		balanceText.setBackgroundDrawable(ColorUtil.createDrawable(-8684166, 0.0F, -16777216, goods.fiveRadii));
		balanceBox.addView(balanceText);
		balanceBar.addView(balanceBox);
		page.addView(balanceBar);
		goods.contentLayout = new RelativeLayout(goods.context);
		goods.contentLayout.setPadding(6, 7, 6, 10);
		goods.contentLayout.setVerticalGravity(12);
		goods.contentLayout.setLayoutParams(goods.wrapLayoutParams);
		goods.contentLayout.setBackgroundColor(AdTheme.backgroundColor);
		RelativeLayout titleBar = new RelativeLayout(goods.context);
		titleBar.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenMax == screenHeight ? (int) (screenHeight * (goods.headerHeight / 854.0))
				: (int) (screenHeight * (goods.headerHeight / 480.0))));
		titleBar.setBackgroundDrawable(ColorUtil.createDrawable(-673710, 0.7F, -11382446, goods.partialRadii));
		// Ids 1 and 2 are the anchors for the RelativeLayout.BELOW rules of the column headers and
		// the list.
		titleBar.setId(1);
		titleBar.setGravity(Gravity.CENTER);
		goods.headerText = new TextView(goods.context);
		if (goods.showingMyItems)
		{
			goods.headerText.setText("我的物品");
		}
		else
		{
			goods.headerText.setText("所有物品");
		}
		goods.headerText.setTextColor(AdTheme.textColor);
		titleBar.addView(goods.headerText);
		titleBar.addView(new LinearLayout(goods.context));
		goods.contentLayout.addView(titleBar);
		// Both column headers share these params, so they overlap below the title bar and gravity
		// alone puts the name left and the price right.
		RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenMax == screenHeight ? (int) (screenHeight * (goods.tabHeight / 854.0))
				: (int) (screenHeight * (goods.tabHeight / 480.0))));
		tabParams.addRule(RelativeLayout.BELOW, 1);
		RelativeLayout nameColumn = new RelativeLayout(goods.context);
		nameColumn.setId(2);
		nameColumn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		nameColumn.setBackgroundColor(-11382446);
		nameColumn.setLayoutParams(tabParams);
		TextView nameLabel = new TextView(goods.context);
		nameLabel.setText("物品");
		nameLabel.setTextColor(AdTheme.textColor);
		nameLabel.setPadding(8, 0, 8, 0);
		nameColumn.addView(nameLabel);
		goods.contentLayout.addView(nameColumn);
		RelativeLayout priceColumn = new RelativeLayout(goods.context);
		priceColumn.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		priceColumn.setLayoutParams(tabParams);
		TextView priceLabel = new TextView(goods.context);
		priceLabel.setText(goods.vbName);
		priceLabel.setTextColor(AdTheme.textColor);
		priceLabel.setPadding(8, 0, 8, 0);
		priceColumn.addView(priceLabel);
		goods.contentLayout.addView(priceColumn);
		goods.itemList = new ListView(goods.context);
		if (!goods.isLoading)
		{
			// Fresh adapters are made on every rebuild so they read the arrays loadGoods has just
			// filled.
			goods.allItemsAdapter = new AllItemsAdapter(goods);
			goods.myItemsAdapter = new MyItemsAdapter(goods);
		}
		if (goods.showingMyItems)
		{
			goods.itemList.setAdapter(goods.myItemsAdapter);
		}
		else
		{
			goods.itemList.setAdapter(goods.allItemsAdapter);
		}
		goods.itemList.setCacheColorHint(0);
		goods.itemList.setDivider(ColorUtil.createDrawable(-3750202, 0.0F, 0, goods.partialRadii));
		goods.itemList.setDividerHeight(1);
		// Example: on an 854-tall portrait screen the list gets 854 − 50 − 35 − 80 − 65 = 624
		// pixels; in landscape it is 250/480 of the height.
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(screenWidth,
				screenMax == screenHeight ? (int) (screenHeight * ((854 - goods.headerHeight - goods.tabHeight - goods.footerHeight - 65) / 854.0))
				: (int) (screenHeight * ((480 - goods.headerHeight - goods.tabHeight - goods.footerHeight - 65) / 480.0)));
		listParams.addRule(RelativeLayout.BELOW, 2);
		goods.itemList.setLayoutParams(listParams);
		if (!goods.isLoading)
		{
			goods.contentLayout.addView(goods.itemList);
		}
		else
		{
			// The spinner and the text use the list's params, so they sit where the list will
			// appear.
			RelativeLayout textLayout = new RelativeLayout(goods);
			textLayout.setLayoutParams(listParams);
			textLayout.setGravity(Gravity.CENTER);
			goods.loadingText = new TextView(goods);
			goods.loadingText.setGravity(Gravity.CENTER);
			goods.loadingText.setText("read");
			goods.loadingText.setTextColor(-16777216);
			textLayout.addView(goods.loadingText);
			RelativeLayout progressLayout = new RelativeLayout(goods.context);
			progressLayout.setLayoutParams(listParams);
			progressLayout.setGravity(Gravity.CENTER);
			progressLayout.addView(new ProgressBar(goods, null, android.R.attr.progressBarStyleLarge));
			goods.contentLayout.addView(progressLayout);
			goods.contentLayout.addView(textLayout);
		}
		page.addView(goods.contentLayout);
		RelativeLayout bottomLayout = new RelativeLayout(goods.context);
		bottomLayout.setGravity(Gravity.BOTTOM);
		bottomLayout.setLayoutParams(goods.fillLayoutParams);
		LinearLayout tabBar = new LinearLayout(goods.context);
		tabBar.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenMax == screenHeight ? (int) (screenHeight * (goods.footerHeight / 854.0))
				: (int) (screenHeight * (goods.footerHeight / 480.0))));
		tabBar.setBackgroundDrawable(ColorUtil.createGradientDrawable(-5658455, 53, 53, 0.0F, -4079167, false, goods.zeroRadii));
		tabBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		goods.leftTabButton = new ImageButton(goods);
		// The left tab shows one image of its pair on the catalogue tab and the other on the owned
		// tab; the right tab does the reverse.
		if (goods.showingMyItems)
		{
			goods.leftTabButton.setImageBitmap(goods.buyImage.getBitmap());
		}
		else
		{
			goods.leftTabButton.setImageBitmap(goods.buysImage.getBitmap());
		}
		// Both tab buttons use the same size factors, chosen once for portrait and once for
		// landscape.
		goods.leftTabButton.setLayoutParams(new LinearLayout.LayoutParams(screenMax == screenHeight ? (int) (screenHeight * 0.1053864168618267)
				: (int) (screenHeight * 0.1875), screenMax == screenHeight ? (int) (screenHeight * 0.0936768149882904)
				: (int) (screenHeight * 0.16666666666666666)));
		goods.leftTabButton.setScaleType(ImageView.ScaleType.FIT_XY);
		goods.leftTabButton.setBackgroundColor(0);
		tabBar.addView(goods.leftTabButton);
		LinearLayout tabSpacer = new LinearLayout(goods);
		tabSpacer.setPadding(10, 0, 0, 0);
		tabBar.addView(tabSpacer);
		goods.rightTabButton = new ImageButton(goods);
		if (!goods.showingMyItems)
		{
			goods.rightTabButton.setImageBitmap(goods.myBuyImage.getBitmap());
		}
		else
		{
			goods.rightTabButton.setImageBitmap(goods.myBuysImage.getBitmap());
		}
		goods.rightTabButton.setLayoutParams(new LinearLayout.LayoutParams(screenMax == screenHeight ? (int) (screenHeight * 0.1053864168618267)
				: (int) (screenHeight * 0.1875), screenMax == screenHeight ? (int) (screenHeight * 0.0936768149882904)
				: (int) (screenHeight * 0.16666666666666666)));
		goods.rightTabButton.setScaleType(ImageView.ScaleType.FIT_XY);
		goods.rightTabButton.setBackgroundColor(0);
		tabBar.addView(goods.rightTabButton);
		bottomLayout.addView(tabBar);
		LinearLayout winLayout = new LinearLayout(goods.context);
		// Spans the full screen with bottom-right gravity, which puts the win button over the
		// bottom bar's right side.
		winLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
		winLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		goods.winButton = new Button(goods.context);
		goods.winButton.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3,
				screenMax == screenHeight ? (int) (screenHeight * ((goods.footerHeight + 12) / 854.0))
				: (int) (screenHeight * ((goods.footerHeight + 12) / 480.0))));
		goods.winButton.setText("赢取" + goods.vbName);
		goods.winButton.setTextColor(AdTheme.textColor);
		goods.winButton.setBackgroundDrawable(ColorUtil.createGradientDrawable(-805041, 53, 53, 1.0F, -803742, false, goods.partialRadii));
		goods.winButton.setPadding(10, 6, 10, 6);
		winLayout.addView(goods.winButton);
		// Added in this order so the bottom bar and the win button draw above the page content.
		root.addView(page);
		root.addView(bottomLayout);
		root.addView(winLayout);
		goods.setContentView(root);
		// Listeners are attached after setContentView; each rebuild replaces the buttons, so the
		// listeners must be set again.
		goods.leftTabButton.setOnTouchListener(new LeftTabTouchListener(goods));
		goods.rightTabButton.setOnTouchListener(new RightTabTouchListener(goods));
		goods.winButton.setOnTouchListener(new WinTouchListener(goods));
	}

	/**
	 * Reads index selectedIndex from either the item arrays or the owner arrays, so selectedIndex
	 * must be in range for the array set that showingMyItems picks.
	 */
	static void showGoodsDetail(TheAdVirtualGoods goods)
	{
		// The detail sections are 10 pixels narrower than the screen.
		int width = screenWidth - 10;
		LinearLayout page = new LinearLayout(goods.context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		page.setBackgroundDrawable(ColorUtil.createGradientDrawable(AdTheme.backgroundColor, 80, 96, 0.0F, AdTheme.textColor, false, goods.zeroRadii));
		goods.addSpacer(page, goods.gapHeight);
		RelativeLayout titleBar = new RelativeLayout(goods.context);
		titleBar.setGravity(Gravity.CENTER);
		titleBar.setBackgroundDrawable(ColorUtil.createDrawable(-11382446, 0.8F, -16777216, goods.fiveRadii));
		titleBar.setLayoutParams(new LinearLayout.LayoutParams(width,
				screenMax == screenHeight ? (int) (screenHeight * (goods.detailHeight / 854.0))
				: (int) (screenHeight * (goods.detailHeight / 480.0))));
		TextView titleText = new TextView(goods.context);
		titleText.setText("物品详情");
		titleText.setTextColor(-673710);
		titleText.setTextSize(18.0F);
		titleBar.addView(titleText);
		page.addView(titleBar);
		goods.addSpacer(page, goods.gapHeight);
		RelativeLayout infoLayout = new RelativeLayout(goods.context);
		infoLayout.setBackgroundDrawable(ColorUtil.createDrawable(-673710, 1.0F, -4079167, goods.fiveRadii));
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				screenMax == screenHeight ? (int) (screenHeight * (goods.imageRowHeight / 854.0))
				: (int) (screenHeight * (goods.imageRowHeight / 480.0))));
		RelativeLayout iconRow = new RelativeLayout(goods.context);
		iconRow.setLayoutParams(new LinearLayout.LayoutParams(width,
				screenMax == screenHeight ? (int) (screenHeight * (goods.imageRowHeight / 854.0))
				: (int) (screenHeight * (goods.imageRowHeight / 480.0))));
		iconRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		LinearLayout iconLayout = new LinearLayout(goods.context);
		iconLayout.setOrientation(LinearLayout.HORIZONTAL);
		iconLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView icon = new ImageView(goods.context);
		// Each field switches between catalogue and owned data with the same showingMyItems test.
		icon.setImageBitmap(!goods.showingMyItems ? goods.itemBitmaps[goods.selectedIndex] : goods.ownerIcons[goods.selectedIndex]);
		icon.setLayoutParams(new LinearLayout.LayoutParams(65, 65));
		icon.setPadding(10, 10, 10, 10);
		iconLayout.addView(icon);
		LinearLayout nameLayout = new LinearLayout(goods.context);
		nameLayout.setOrientation(LinearLayout.VERTICAL);
		TextView typeText = new TextView(goods.context);
		typeText.setTextSize(12.0F);
		typeText.setTextColor(-11382446);
		typeText.setText(!goods.showingMyItems ? goods.itemTypes[goods.selectedIndex] : goods.ownerTypes[goods.selectedIndex]);
		typeText.setPadding(0, 5, 0, 0);
		nameLayout.addView(typeText);
		TextView nameText = new TextView(goods.context);
		nameText.setTextSize(18.0F);
		nameText.setTextColor(-16777216);
		nameText.setText(!goods.showingMyItems ? goods.itemNames[goods.selectedIndex] : goods.ownerNames[goods.selectedIndex]);
		nameLayout.addView(nameText);
		iconLayout.addView(nameLayout);
		iconRow.addView(iconLayout);
		RelativeLayout priceLayout = new RelativeLayout(goods.context);
		priceLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		priceLayout.setLayoutParams(goods.matchWidthParams);
		TextView priceText = new TextView(goods.context);
		priceText.setTextSize(14.0F);
		priceText.setTextColor(-16777216);
		priceText.setText(goods.vbName + ":"
				+ (!goods.showingMyItems ? goods.itemPrices[goods.selectedIndex] : goods.ownerPrices[goods.selectedIndex]));
		priceText.setPadding(0, 0, 13, 0);
		priceLayout.addView(priceText);
		iconRow.addView(priceLayout);
		infoLayout.addView(iconRow);
		RelativeLayout buyRow = new RelativeLayout(goods.context);
		buyRow.setLayoutParams(new LinearLayout.LayoutParams(width,
				screenMax == screenHeight ? (int) (screenHeight * (goods.imageRowHeight / 854.0))
				: (int) (screenHeight * (goods.imageRowHeight / 480.0))));
		buyRow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		LinearLayout buyLayout = new LinearLayout(goods.context);
		goods.buyButton = new Button(goods.context);
		// Owned goods cannot be bought from here, so the buy button is hidden but still gets its
		// listener below.
		if (goods.showingMyItems)
		{
			goods.buyButton.setVisibility(View.GONE);
		}
		goods.buyButton.setBackgroundDrawable(ColorUtil.createGradientDrawable(-356533, 48, 64, 1.0F, AdTheme.buttonStrokeColor, false, goods.fiveRadii));
		goods.buyButton.setText("购买物品");
		goods.buyButton.setTextColor(AdTheme.buttonTextColor);
		goods.buyButton.setPadding(10, 6, 10, 6);
		buyLayout.setPadding(0, 0, 5, 5);
		buyLayout.addView(goods.buyButton);
		buyRow.addView(buyLayout);
		infoLayout.addView(buyRow);
		page.addView(infoLayout);
		goods.addSpacer(page, goods.gapHeight);
		RelativeLayout descLayout = new RelativeLayout(goods.context);
		descLayout.setBackgroundDrawable(ColorUtil.createDrawable(AdTheme.textColor, 1.0F, -4079167, goods.fiveRadii));
		// Example: on an 854-tall portrait screen the description gets 854 − 56 − 65 − 65 − 120 =
		// 548 pixels, with gapHeight << 2 being 4 × 14.
		descLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				screenMax == screenHeight ? (int) (screenHeight * ((854 - (goods.gapHeight << 2) - goods.balanceHeight - goods.detailHeight - goods.imageRowHeight) / 854.0))
				: (int) (screenHeight * ((480 - (goods.gapHeight << 2) - goods.balanceHeight - goods.detailHeight - goods.imageRowHeight) / 480.0))));
		TextView descText = new TextView(goods.context);
		// Any exception while building the text leaves the description empty instead of ending the
		// screen build.
		try
		{
			if (!goods.showingMyItems)
			{
				descText.setText("最大上限 :" + goods.itemMaxNums[goods.selectedIndex] + "\n详细说明 :\n"
						+ goods.itemDescs[goods.selectedIndex]);
			}
			else
			{
				// The owned view adds the bought quantity from ownercnt to the limit and the
				// description.
				descText.setText("最大上限 :" + goods.ownerMaxNums[goods.selectedIndex]
						+ "\n已经购买数量 :" + goods.ownerCounts[goods.selectedIndex]
						+ "\n详细说明 :\n" + goods.ownerDescs[goods.selectedIndex]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		descText.setPadding(5, 5, 5, 5);
		descText.setTextColor(-16777216);
		descLayout.addView(descText);
		page.addView(descLayout);
		goods.addSpacer(page, goods.gapHeight);
		RelativeLayout balanceBar = new RelativeLayout(goods.context);
		balanceBar.setBackgroundDrawable(ColorUtil.createDrawable(-803742, 0.9F, -16777216, goods.fiveRadii));
		balanceBar.setLayoutParams(new LinearLayout.LayoutParams(width,
				screenMax == screenHeight ? (int) (screenHeight * (goods.balanceHeight / 854.0))
				: (int) (screenHeight * (goods.balanceHeight / 480.0))));
		RelativeLayout balanceLayout = new RelativeLayout(goods.context);
		// This inner layout uses the footer height, not balanceHeight, so it may not match its
		// parent's height.
		balanceLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenMax == screenHeight ? (int) (screenHeight * (goods.footerHeight / 854.0))
				: (int) (screenHeight * (goods.footerHeight / 480.0))));
		balanceLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		TextView balanceText = new TextView(goods.context);
		balanceText.setText("你拥有" + goods.vbName + "：" + goods.balance);
		balanceText.setTextColor(-16777216);
		balanceText.setPadding(10, 0, 10, 0);
		balanceLayout.addView(balanceText);
		balanceBar.addView(balanceLayout);
		RelativeLayout winLayout = new RelativeLayout(goods.context);
		winLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth - 15,
				screenMax == screenHeight ? (int) (screenHeight * (goods.footerHeight / 854.0))
				: (int) (screenHeight * (goods.footerHeight / 480.0))));
		winLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// Replaces the list screen's winButton reference with this screen's button.
		goods.winButton = new Button(goods.context);
		goods.winButton.setBackgroundDrawable(ColorUtil.createGradientDrawable(-356533, 48, 64, 1.0F, AdTheme.buttonStrokeColor, false, goods.fiveRadii));
		goods.winButton.setText("赢取" + goods.vbName);
		goods.winButton.setTextColor(AdTheme.buttonTextColor);
		goods.winButton.setPadding(10, 6, 10, 6);
		winLayout.addView(goods.winButton);
		balanceBar.addView(winLayout);
		page.addView(balanceBar);
		goods.addSpacer(page, goods.gapHeight);
		goods.setContentView(page);
		goods.winButton.setOnTouchListener(new DetailWinTouchListener(goods));
		goods.buyButton.setOnTouchListener(new BuyTouchListener(goods));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				switch (state) 
				{
					case 2:
						// With owned goods a non-cancelable spinner blocks input while
						// SyncRunnable runs on a new thread.
						if (ownerCount != 0)
						{
							ProgressDialog dlg = new ProgressDialog(context);

							dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							dlg.setMessage("数据同步中");
							dlg.setCancelable(false);
							dlg.show();
							
							new Thread (new SyncRunnable(this, dlg)).start();
						}
						else
						{
							// Reached only when ownerCount is 0, so the loop adds nothing and the
							// result bundle is empty.
							Intent intent = new Intent ();
							Bundle bundle = new Bundle();
							for (int i = 0; i < ownerCount; i++)
							{
								bundle.putString("" + ownerIds[i], "0");
							}
							intent.putExtras(bundle);
							// resultSet tells other code that a result has been set before finish.
							context.setResult(GoodsResult.resultCode, intent);
							resultSet = true;
							finish();
						}
						break;
					default:
						// From any other state, such as the detail screen, back returns to the
						// list.
						setState (2);;
				}
				break;	
			default:
				break;
		}
		// Returns false for every key, including the back cases it handled, and never calls super.
		return false;
	}
}
