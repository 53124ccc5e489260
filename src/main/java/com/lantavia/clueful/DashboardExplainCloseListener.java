/*
 * Hides the dashboard's explanation panel when its close control is clicked, looking the panel up
 * in the fragment's root view on each click.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

final class DashboardExplainCloseListener implements OnClickListener {

	final DashboardFragment fragment;

	DashboardExplainCloseListener(DashboardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// rootView must be non-null when the click arrives.
		RelativeLayout explain = (RelativeLayout) fragment.rootView.findViewById(R.id.dashboard_ps_explain_layout);
		explain.setVisibility(View.GONE);
	}

}
