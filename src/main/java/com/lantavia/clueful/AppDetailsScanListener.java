package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Passes scan clicks on to the fragment's listener, which opens the details.
 */
final class AppDetailsScanListener implements OnClickListener {

	final AppDetailsFragment fragment;

	AppDetailsScanListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.listener.share();
	}

}
