/*
 * Opens FilterDialog for a result on a click; DashboardActivity receives the answer under request
 * code 1, which tells it apart from other requests.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.view.View;

final class DashboardFilterClickListener implements View.OnClickListener {
	final DashboardActivity activity;

	DashboardFilterClickListener(final DashboardActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.startActivityForResult(new Intent(BDApplication.instance, FilterDialog.class), 1);
	}
}
