/*
 * Client for the goods, user-info and charge endpoints. Each request wraps its fields in {"data":
 * {...}}, Base64-encodes the JSON into the URL path and sends a GET through httpGet, which returns
 * the response body or the sentinel "lose". The public methods turn "lose" into an error string
 * for callers. charge also drives a progress dialog on its own handler thread and hands the
 * server's message to PurchaseResultTask through the static AdTheme.placeholder. Every request
 * blocks the calling thread.
 */
package com.dradalio.virtualgoods.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dradalio.ad.AdTheme;
import com.dradalio.stats.AdManager;
import com.dradalio.ad.Base64Codec;
import com.dradalio.tool.NetUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VirtualGoodsApi {
  /**
   * Sends the given goods array with the app, market and device identifiers. A failed or offline
   * request returns "Error:linkexceptional"; otherwise the raw response body is returned.
   */
  public static String submitGoods(JSONArray goods) {
    JSONObject request = new JSONObject();
    JSONObject data = new JSONObject();
    
    try {
      data.put("app_list_id", AdManager.appId);
      data.put("market_list_id", AdManager.marketId);
      data.put("imei", AdManager.deviceInfo.imei);
      data.put("goods", goods);
      request.put("data", data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String log = "json2.toString() = " + request.toString();
    String result = httpGet(new StringBuilder(String.valueOf(AdManager.baseUrl)).append("/id/svgoodsdk/").append(Base64Codec.encode(request.toString().getBytes())).toString());
    if (result != null && result.equals("lose")) {
      result = "Error:linkexceptional";
    }
    return result;
  }
  
  public static String requestUserInfo() {
	  JSONObject request = new JSONObject();
	  JSONObject data = new JSONObject();

	  try {
		  data.put("app_list_id", AdManager.appId);
		  data.put("market_list_id", AdManager.marketId);
		  data.put("imei", AdManager.deviceInfo.imei);
		  request.put("data", data);
	  } catch (JSONException e) {
		  e.printStackTrace();
	  }
	  String log = "json2.toString() = " + request.toString();
	  String result = httpGet(new StringBuilder(String.valueOf(AdManager.baseUrl)).append("/ad/usrinfo/").append(Base64Codec.encode(request.toString().getBytes())).toString());

	  if (result != null && result.equals("lose")) {
		  return "Error:linkexceptional";
	  }
	  return result;
  }
  
  private static String requestCharge(int money, String userData) {
	  // A non-positive amount is rejected locally with the same "lose" sentinel httpGet uses.
	  // charge then handles it like a failed connection: decoding gives no JSON, so it returns
	  // "linkexceptional".
	  if (money <= 0) {
		  return "lose";
	  }
		  JSONObject json2 = new JSONObject();
		  
		  //创建一个包含数据的JSON，用于提交给服务器
		  JSONObject json = new JSONObject();
		  
		  try {
			  json.put("app_list_id", AdManager.appId);
			  json.put("market_list_id", AdManager.marketId);
			  json.put("imei", AdManager.deviceInfo.imei);
			  json.put("money", money);
			  json.put("usrdata", userData);
			  json2.put("data", json);
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  // Unlike the other requests, this one goes to a fixed host rather than
		  // AdManager.baseUrl.
		  String chargeResultStr = httpGet("http://www.adsdk.example/id/chgmnyva/" + Base64Codec.encode(json2.toString().getBytes()));
    return chargeResultStr;
  }
  
  /**
   * Returns the server's message for the charge, or "linkexceptional" when no message could be
   * read. The result toast is posted asynchronously and may appear after this returns.
   */
  public static String charge(Context context, int money, String userData) {
	  // A new looper thread is started on every call; the dialog, its show task and its result
	  // task all run on it in posting order.
	  HandlerThread thread = new HandlerThread("adsdkadend_thread");
	  thread.start();
	  Handler pairaHandler = new Handler(thread.getLooper());
	  // Built on the thread that shows and cancels it: a dialog is dismissed only on the thread that built it.
	  ProgressDialog pd = CompletableFuture.supplyAsync(() -> new ProgressDialog(context), pairaHandler::post).join();
	  
	  ProgressDialogTask pt = new ProgressDialogTask(pd);
	  // Posted before the network call, so the spinner is up while requestCharge blocks this
	  // thread.
	  pairaHandler.post(pt);
	  String chargeResult = requestCharge(money, userData);
      // The response body is itself Base64; decoding it yields the JSON whose "message" field is
      // read next.
      chargeResult = new String(Base64Codec.decode(chargeResult));
	  try {
		  AdTheme.placeholder = new JSONObject(chargeResult).getString("message");
	  } catch (JSONException e) {
		  e.printStackTrace();
		  AdTheme.placeholder = "lose"; // no readable answer (httpGet's "lose"): not the last charge's result
	  }
	  String log = "adsdk == " + AdTheme.placeholder;
	  // Posted only after placeholder is set, so the task reads this charge's message; the same
	  // looper ran the show task first, so the cancel follows the show.
	  PurchaseResultTask task = new PurchaseResultTask(pd, context);
	  pairaHandler.post(task);
	  if (AdTheme.placeholder != null && AdTheme.placeholder.equals("lose")) {
		  return "linkexceptional";
	  }
	  return AdTheme.placeholder;
  }

  /**
   * Returns the whole body with line breaks dropped, or "lose" when the network is down or any
   * step throws. The finally block disconnects the connection whenever one was opened.
   */
  private static String httpGet(String address) {
	  if (!NetUtil.isNetworkAvailable(AdManager.appContext)) {
	    return "lose";
	  } 
    String log = new StringBuilder("senduriPic =").append(address).toString();
    
    String result = "lose";
    HttpURLConnection connection = null;

	try {
		URL url = new URL(address);
		// Proxy types 2 and 8 route through fixed HTTP proxies on port 80; any other value
		// connects directly.
		if (AdManager.deviceInfo.proxyType == 2) {
		    Proxy proxy = new Proxy(Proxy.Type.HTTP, 
		        new InetSocketAddress("10.0.0.172", 80));
		      connection = (HttpURLConnection)url.openConnection(proxy);
		} else if (AdManager.deviceInfo.proxyType == 8) {
			  Proxy proxy = new Proxy(Proxy.Type.HTTP, new
					  InetSocketAddress("10.0.0.200", 80));
			    connection = (HttpURLConnection)url.openConnection(proxy);
		} else {
			 connection = (HttpURLConnection)url.openConnection();
		}
		connection.setDoInput(true);
		connection.setConnectTimeout(5000);
		connection.connect();
		InputStream inputStream = connection.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String line = reader.readLine();
	    StringBuffer buffer = new StringBuffer();
	
	    while (line != null) {
	      buffer.append(line);
	      line = reader.readLine();
	    } 
	    result = buffer.toString();
	    reader.close();
	    inputStream.close();
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (connection != null)
			connection.disconnect(); 
	}
	return result;
  }
}
