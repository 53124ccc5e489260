package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Passes refresh clicks on to the fragment's listener.
 */
final class AppDetailsRefreshListener implements OnClickListener {

	final AppDetailsFragment fragment;

	AppDetailsRefreshListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.listener.uninstall();
	}

}
