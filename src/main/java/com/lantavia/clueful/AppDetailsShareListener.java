package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Passes share clicks on to the fragment's listener, which shares the app.
 */
final class AppDetailsShareListener implements OnClickListener {

	final AppDetailsFragment fragment;

	AppDetailsShareListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// There is no null check here, so the fragment's listener must be set before any click
		// arrives.
		fragment.listener.share();
	}

}
