/*
 * Click listener tied to the dashboard fragment whose onClick does nothing for any click.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

final class DashboardFragmentClickListener implements OnClickListener {

	final DashboardFragment fragment;

	DashboardFragmentClickListener(DashboardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View arg0) {

	}

}
