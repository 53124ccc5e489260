/*
 * Opens EOLActivity on a click, using the dashboard activity itself as the launching context.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.view.View;

final class DashboardEolClickListener implements View.OnClickListener {
	final DashboardActivity activity;

	DashboardEolClickListener(DashboardActivity args) {
		activity = args;
	}

	public final void onClick(View view) {
		activity.startActivity(new Intent(activity, EOLActivity.class));
	}
}
