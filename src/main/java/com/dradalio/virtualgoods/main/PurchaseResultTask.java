/*
 * Runs on the charge handler thread after VirtualGoodsApi.charge stores the server's message in
 * AdTheme.placeholder, then cancels the progress dialog and shows a toast chosen by that message.
 * "Success" and "Lackofbalance" get their own toasts, and the latter also opens the ad wall
 * through WallLauncher. Any other value, or null, falls through to the failure toast.
 */
package com.dradalio.virtualgoods.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.dradalio.ad.AdTheme;

final class PurchaseResultTask implements Runnable {
  private final Context context;
  private final ProgressDialog dialog;
  
  PurchaseResultTask(ProgressDialog dialog, Context context) {
    this.dialog = dialog;
    this.context = context;
  }
  
  @Override
  public final void run() {
    this.dialog.cancel();
    if (AdTheme.placeholder != null) {
    	if (AdTheme.placeholder.equals("Success")) {
    		Toast.makeText(this.context, "购买成功", 1000).show();
    		return;
    	}
    	if (AdTheme.placeholder.equals("Lackofbalance")) {
    		Toast.makeText(this.context, "余额不足", 1000).show();
    		WallLauncher.launch(this.context);
    		return;
    	}
    }
    Toast.makeText(this.context, "购买失败", 1000).show();
  }
}
