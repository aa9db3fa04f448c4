/*
 * Handler bound to a MyView whose handleMessage ignores every message it receives.
 */
package mk.mking;

import android.os.Handler;
import android.os.Message;

final class ViewHandler extends Handler
{
	ViewHandler(MyView owner)
    {
        view = owner;
    }
    final MyView view;

	@Override
	public final void handleMessage (Message msg)
    {
    }
}
