/*
 * Posted to the handler thread that built the dialog, it turns the dialog into a spinner with a
 * fixed message and shows it. VirtualGoodsApi.charge posts it ahead of PurchaseResultTask on the
 * same handler.
 */
package com.dradalio.virtualgoods.main;

import android.app.ProgressDialog;

final class ProgressDialogTask implements Runnable {
  private final ProgressDialog dialog;
  
  ProgressDialogTask(ProgressDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public final void run() {
	  this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  this.dialog.setMessage("连接中");
	  this.dialog.show();
  }
}
