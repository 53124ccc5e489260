/*
 * View click listener bound to a details fragment whose onClick does nothing for any click.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

final class AppDetailsNoopListener implements OnClickListener {

	final AppDetailsFragment fragment;

	AppDetailsNoopListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {

	}

}
