/*
 * Declines the EULA: it finishes the EULA screen with RESULT_CANCELED and writes no preference.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

final class EulaDeclineListener implements OnClickListener {

	final EulaActivity activity;

	EulaDeclineListener(EulaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

}
