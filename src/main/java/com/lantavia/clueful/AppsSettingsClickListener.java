/*
 * Opens SettingsActivity from AppsActivity on a click; no result is awaited, and the application
 * instance only builds the explicit intent.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.view.View;

final class AppsSettingsClickListener implements View.OnClickListener {
	final AppsActivity activity;

	AppsSettingsClickListener(final AppsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.startActivity(new Intent(BDApplication.instance,
				SettingsActivity.class));
	}
}
