/*
 * Opens SettingsActivity from DashboardActivity on a click; no result is awaited, and the
 * application instance only builds the explicit intent.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.view.View;

final class DashboardSettingsClickListener implements
		android.view.View.OnClickListener {
	
	final DashboardActivity activity;

	DashboardSettingsClickListener(final DashboardActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View ignored) {
		activity.startActivity(new Intent(BDApplication.instance,
				SettingsActivity.class));
	}
}
