/*
 * Drives DashboardActivity's screen from messages handled on the thread that built the handler.
 * What 1 refreshes the update banner, what 2 shows the update layout with a waiting text and a
 * running loading animation, and what 3 hides that layout.
 */
package com.lantavia.clueful;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

final class DashboardActivityHandler extends Handler {

	final DashboardActivity activity;

	DashboardActivityHandler(final DashboardActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {

		switch (msg.what) {
		case 1:
			activity.refreshUpdateBanner();
			break;

		case 2:
			View updateLayout = activity
					.findViewById(R.id.dashboard_update_layout);
			TextView updateMessage = (TextView) updateLayout
					.findViewById(R.id.update_message);
			updateLayout.setVisibility(View.VISIBLE);
			updateMessage.setText(R.string.cloud_wait);

			// The cast holds only while update_loading's background is an AnimationDrawable;
			// start() makes its frames play.
			AnimationDrawable frameAnimation = (AnimationDrawable) updateLayout
					.findViewById(R.id.update_loading).getBackground();
			frameAnimation.start();

			break;

		case 3:
			activity.findViewById(R.id.dashboard_update_layout).setVisibility(
					View.GONE);
			break;

		}
	}
}
