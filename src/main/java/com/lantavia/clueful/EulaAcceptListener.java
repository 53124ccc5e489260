/*
 * Accepts the EULA on click. It stores and commits the accepted flag, turns on updates, and
 * finishes the EULA screen with RESULT_OK.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

final class EulaAcceptListener implements OnClickListener {

	final EulaActivity activity;

	EulaAcceptListener(EulaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		CluefulPreferences cluefulPrefs = new CluefulPreferences();
		cluefulPrefs.open(activity);
		cluefulPrefs.setEulaAccepted();
		cluefulPrefs.commit();

		BDApplication.updatesEnabled = true;
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

}
