/*
 * Switches the start screen between loading and error views by message code. Code 1 reads the
 * application's network state: 0 starts the dashboard and finishes this screen, and any other
 * value shows the error view with a matching text. Code 2 shows the progress view, starts its
 * animation and hides the error view.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

final class MainStatusHandler extends Handler {

	final MainActivity activity;

	MainStatusHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			BDApplication app = BDApplication.instance;

			if (app.networkState == 0) {
				// everything went fine
				Intent forward = new Intent(activity.getApplicationContext(), DashboardActivity.class);
				activity.startActivity(forward);
				activity.finish();
			} else {
				// error
				TextView errorText = (TextView) activity.findViewById(R.id.main_error_text);
				// State -2 picks the connect_internet text; any other non-zero value, such as -1,
				// picks server_down.
				if (app.networkState == -2) {
					errorText.setText(R.string.connect_internet);
				} else {
					errorText.setText(R.string.server_down);
				}

				activity.findViewById(R.id.main_progress_layout).setVisibility(View.GONE);
				activity.findViewById(R.id.main_error_layout).setVisibility(View.VISIBLE);
			}

			break;

		case 2:
			activity.findViewById(R.id.main_progress_layout).setVisibility(View.VISIBLE);
			AnimationDrawable frameAnimation = (AnimationDrawable) activity.findViewById(R.id.main_loading)
					.getBackground();
			frameAnimation.start();

			activity.findViewById(R.id.main_error_layout).setVisibility(View.GONE);

			break;
		}
	}
}
