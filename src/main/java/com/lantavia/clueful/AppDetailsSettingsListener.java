/*
 * Opens the settings screen on click, starting SettingsActivity from the details activity with an
 * intent built on the application context.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

final class AppDetailsSettingsListener implements OnClickListener {

	final AppDetailsActivity activity;

	AppDetailsSettingsListener(AppDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.startActivity(new Intent(BDApplication.instance, SettingsActivity.class));
	}

}
