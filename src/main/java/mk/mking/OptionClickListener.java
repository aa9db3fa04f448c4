/*
 * Handles the earn menu: positions 0 and 1 open AdHelper screens, and 2 fetches the point balance
 * and then lists exchangeOptions under a title showing it. During the fetch a ProgressRunnable
 * shows a progress dialog from a new HandlerThread.
 */
package mk.mking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

final class OptionClickListener implements DialogInterface.OnClickListener
{

	OptionClickListener(MainMdt activity)
    {
        owner = activity;
    }

    final MainMdt owner;
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
        {
            switch (which) {
                case 0:
	                 com.dradalio.main.AdHelper.initVirtualGoods(MainMdt.context);
		               break;
	               case 1:
	                	com.dradalio.main.AdHelper.initAdLauncher(MainMdt.context);
		                    break;

                case 2:
                    HandlerThread ht = new HandlerThread("juziadend_thread");
                    ht.start();
                    Handler handler = new Handler(ht.getLooper());
                    MainMdt.points = ""; // "" until the fetch below returns: ProgressRunnable reads it
                    handler.post(new ProgressRunnable(this));
                    // The fetch runs on the thread that delivered the click, so the exchange
                    // dialog appears only after it returns; the progress dialog is then cancelled
                    // if the runnable has created it.
                    MainMdt.points = com.dradalio.main.AdHelper.getVirtualGoodsToken();
                    if(owner.progressDialog != null){
                    	owner.progressDialog.cancel();
                    }

                    new AlertDialog.Builder(MainMdt.context).setTitle("你有" + MainMdt.points + "个积分")
                    .setItems(MainMdt.exchangeOptions , new ExchangeClickListener(owner))
                    .setNegativeButton("返回", null)
                    .show();
                    break;
                default:
                    break;
            }
        }

}
