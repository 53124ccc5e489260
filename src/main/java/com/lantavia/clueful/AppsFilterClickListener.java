/*
 * Opens FilterDialog for a result on a click; AppsActivity receives the answer under request code
 * 2, which tells it apart from other requests.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.view.View;

final class AppsFilterClickListener implements View.OnClickListener {
	final AppsActivity activity;

	AppsFilterClickListener(final AppsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.startActivityForResult(new Intent(BDApplication.instance,
				FilterDialog.class), 2);
	}
}
