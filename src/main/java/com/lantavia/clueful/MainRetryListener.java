/*
 * Retries from the error screen by asking the application to rescan, then sends message 2 to show
 * progress again.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

final class MainRetryListener implements OnClickListener {

	final MainActivity activity;

	MainRetryListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		BDApplication.instance.refreshScan();
		activity.statusHandler.sendEmptyMessage(2);
	}

}
