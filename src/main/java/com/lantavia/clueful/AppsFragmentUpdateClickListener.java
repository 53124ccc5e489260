package com.lantavia.clueful;

import android.view.View;

/**
 * Asks the fragment's listener to open details.
 */
final class AppsFragmentUpdateClickListener implements
		android.view.View.OnClickListener {
	
	final AppsFragment fragment;

	AppsFragmentUpdateClickListener(final AppsFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View ignored) {

		DetailsController controller = null;

		try {
			// A listener that is not a DetailsController is ignored rather than crashing.
			controller = (DetailsController) fragment.listener;
		} catch (ClassCastException ignore) {
		}

		if (controller != null) {
			controller.share();
		}
	}
}
