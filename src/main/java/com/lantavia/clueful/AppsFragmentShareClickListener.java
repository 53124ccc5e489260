/*
 * On a click, asks the fragment's listener to share when that listener is a DetailsController.
 */
package com.lantavia.clueful;

import android.view.View;

/**
 * Asks the fragment's listener to share the selected app.
 */
final class AppsFragmentShareClickListener implements
		android.view.View.OnClickListener {
	
	final AppsFragment fragment;

	AppsFragmentShareClickListener(final AppsFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View ignored) {

		DetailsController controller = null;

		// A listener of another type throws here and leaves controller null, as a null listener
		// does, so the click does nothing.
		try {
			controller = (DetailsController) fragment.listener;
		} catch (ClassCastException ignore) {
		}

		if (controller != null) {
			controller.share();
		}
	}
}
