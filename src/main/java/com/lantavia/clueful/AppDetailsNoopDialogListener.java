/*
 * Dialog click listener that keeps a reference to the details activity but does nothing when a
 * button is clicked.
 */
package com.lantavia.clueful;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class AppDetailsNoopDialogListener implements OnClickListener {

	final AppDetailsActivity activity;

	AppDetailsNoopDialogListener(AppDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {

	}

}
