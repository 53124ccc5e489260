/*
 * Shows or hides the dashboard fragment's explain layout on each click; rootView must already be
 * set, as it is used directly.
 */
package com.lantavia.clueful;

import android.view.View;
import android.widget.RelativeLayout;

final class PsExplainClickListener implements View.OnClickListener {
	final DashboardFragment fragment;

	PsExplainClickListener(DashboardFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View ignored) {
		RelativeLayout explainLayout = (RelativeLayout) fragment.rootView.findViewById(R.id.dashboard_ps_explain_layout);
		// Only GONE counts as hidden, so VISIBLE and INVISIBLE both switch to GONE.
		if (explainLayout.getVisibility() == View.GONE)
			explainLayout.setVisibility(View.VISIBLE);
		else
			explainLayout.setVisibility(View.GONE);
	}
}
