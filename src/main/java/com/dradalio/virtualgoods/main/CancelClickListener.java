package com.dradalio.virtualgoods.main;

import android.content.DialogInterface;

/**
 * "No" of the buy confirmation: closes the dialog without buying.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
