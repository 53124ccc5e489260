/*
 * Opens the full details for the dialog's app and closes the dialog. Tablets go to the apps screen
 * and other devices to the details screen.
 */
package com.lantavia.clueful;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.bd.android.shared.DeviceUtils;

final class PrivacyDetailsListener implements OnClickListener {

	final PrivacyDialog dialog;

	PrivacyDetailsListener(PrivacyDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		Context context = dialog.getApplicationContext();

		Intent forward;

		if (DeviceUtils.isTablet(context)) {
			forward = new Intent(context, AppsActivity.class);
		} else {
			forward = new Intent(context, AppDetailsActivity.class);
		}

		// The app's package name goes in the intent action, not in an extra, and MODE is set to 2.
		forward.setAction(dialog.app.packageName);
		forward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		forward.putExtra("MODE", 2);
		dialog.startActivity(forward);
		dialog.finish();
	}

}
