/*
 * Updates an AppDetailsFragment from handler messages: what 1 hides the details cover and binds
 * the app info, and what 2 shows the cover again.
 */
package com.lantavia.clueful;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class AppDetailsFragmentHandler extends Handler {
	final AppDetailsFragment fragment;

	AppDetailsFragmentHandler(final AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// Without a rootView only the cover step is skipped; bindAppInfo still runs with the
			// fragment's showAppName flag.
			if (fragment.rootView != null)
				fragment.rootView.findViewById(R.id.appdetails_cover)
						.setVisibility(View.GONE);
			fragment.bindAppInfo(fragment.showAppName);
			break;

		case 2:
			if (fragment.rootView != null)
				fragment.rootView.findViewById(R.id.appdetails_cover)
						.setVisibility(View.VISIBLE);
			break;
		}
	}
}
