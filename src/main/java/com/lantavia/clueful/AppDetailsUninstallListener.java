/*
 * The fragment's listener field is read only at click time, so it must be non-null by then.
 */
package com.lantavia.clueful;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Passes uninstall clicks on to the fragment's listener.
 */
final class AppDetailsUninstallListener implements OnClickListener {

	final AppDetailsFragment fragment;

	AppDetailsUninstallListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.listener.uninstall();
	}

}
