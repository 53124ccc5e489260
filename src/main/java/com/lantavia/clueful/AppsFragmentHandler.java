/*
 * Updates an AppsFragment from handler messages: what 1 refreshes the list and then hides the
 * cover, and what 2 shows the cover again.
 */
package com.lantavia.clueful;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class AppsFragmentHandler extends Handler {
	final AppsFragment fragment;

	AppsFragmentHandler(final AppsFragment fragment) {
		this.fragment = fragment;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			fragment.refreshList();
			// refreshList runs even when rootView is null; only hiding the cover needs the view.
			if (fragment.rootView != null)
				fragment.rootView.findViewById(R.id.appsfragment_cover)
						.setVisibility(View.GONE);
			break;
		case 2:
			if (fragment.rootView != null)
				fragment.rootView.findViewById(R.id.appsfragment_cover)
						.setVisibility(View.VISIBLE);
			break;

		}
	}
}
