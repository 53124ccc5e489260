/*
 * Updates the details screen's update banner by message code. Code 1 asks the activity to refresh
 * it. Code 2 shows it with a waiting text and starts its loading animation. Code 3 hides it.
 */
package com.lantavia.clueful;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

final class AppDetailsActivityHandler extends Handler {

	final AppDetailsActivity activity;

	AppDetailsActivityHandler(AppDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.refreshUpdateBanner();
			break;
		case 2:
			View update = activity.findViewById(R.id.appdetails_update);
			TextView message = (TextView) update.findViewById(R.id.update_message);
			update.setVisibility(View.VISIBLE);
			message.setText(R.string.cloud_wait);
			// The background of update_loading must be an AnimationDrawable, or this cast throws a
			// ClassCastException.
			AnimationDrawable anim = (AnimationDrawable) update.findViewById(R.id.update_loading).getBackground();
			anim.start();
			break;

		case 3:
			// Code 3 only hides the banner and does not stop the animation that code 2 started.
			activity.findViewById(R.id.appdetails_update).setVisibility(View.GONE);
			break;
		}
	}

}
