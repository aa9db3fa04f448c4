/*
 * Runs on OptionClickListener's HandlerThread and shows an indeterminate progress dialog stored on
 * the activity, so the click handler can cancel it once the point balance arrives.
 */
package mk.mking;

import android.app.ProgressDialog;

final class ProgressRunnable implements Runnable
{

	ProgressRunnable(OptionClickListener listener)
    {
        owner = listener;
    }

    final OptionClickListener owner;
	
	@Override
	public final void run()
	        {
            owner.owner.progressDialog = new ProgressDialog(MainMdt.context);
	            owner.owner.progressDialog.setMessage("正在获取积分");
	            owner.owner.progressDialog.setIndeterminate(true);
	            owner.owner.progressDialog.show();
	            // Cancels at once if the fetch has already returned.
	            if(!MainMdt.points.equals("")){
	            	owner.owner.progressDialog.cancel();
	            }
	        }
}
