/*
 * Drives AppsActivity's screen from messages handled on the thread that built the handler. What 1
 * refreshes the header, what 2 shows the update layout with a waiting text and a running loading
 * animation, and what 3 hides that layout.
 */
package com.lantavia.clueful;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

final class AppsActivityHandler extends Handler {
	final AppsActivity activity;

	AppsActivityHandler(final AppsActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {
		View updateLayout;
		TextView updateMessage;
		AnimationDrawable frameAnimation;

		switch (msg.what) {
		case 1:
			activity.updateHeader();
			break;
		case 2:
			updateLayout = activity.findViewById(R.id.apps_activity_update_layout);
			updateMessage = (TextView) updateLayout.findViewById(R.id.update_message);
			updateLayout.setVisibility(View.VISIBLE);
			updateMessage.setText(R.string.cloud_wait);

			// The cast holds only while update_loading's background is an AnimationDrawable;
			// start() makes its frames play.
			frameAnimation = (AnimationDrawable) updateLayout
					.findViewById(R.id.update_loading).getBackground();
			frameAnimation.start();
			break;
		case 3:
			activity.findViewById(R.id.apps_activity_update_layout).setVisibility(View.GONE);
			break;
		}
	}
}
