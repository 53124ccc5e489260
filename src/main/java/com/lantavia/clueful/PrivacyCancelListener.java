/*
 * Closes the privacy dialog when its cancel button is clicked and starts nothing else.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

final class PrivacyCancelListener implements OnClickListener {

	final PrivacyDialog dialog;

	PrivacyCancelListener(PrivacyDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.finish();
	}

}
