/*
 * Keeps a reference to an AppsFragment; a click on its view performs no action.
 */
package com.lantavia.clueful;

import android.view.View;

final class AppsFragmentClickListener implements View.OnClickListener {
	final AppsFragment fragment;

	AppsFragmentClickListener(AppsFragment args) {
		fragment = args;
	}

	public final void onClick(View view) {
	}
}
