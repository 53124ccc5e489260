/*
 * Drives the dashboard's loading cover and score from messages. Code 2 shows the cover. Code 1
 * hides it and shows the score. Code 4 counts the shown score up by one every 20 ms.
 */
package com.lantavia.clueful;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class DashboardHandler extends Handler {

	final DashboardFragment fragment;

	DashboardHandler(DashboardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// covers the dashboard with a progress bar
		case 2:
			if (fragment.rootView != null) {
				View cover = fragment.rootView.findViewById(R.id.dashboard_cover);
				cover.setVisibility(View.VISIBLE);
			}
			break;
		// hides the progress bar and refreshes the score
		case 1:
			if (fragment.rootView != null) {
				View cover = fragment.rootView.findViewById(R.id.dashboard_cover);
				cover.setVisibility(View.GONE);
			}

			int pointsToAnimate = BDApplication.instance.score;

			// On first load the display starts at 0 and message 4 counts it up. Later loads show
			// the application score at once.
			if (fragment.firstLoad) {
				fragment.startScoreCount();
				fragment.handler.sendEmptyMessage(4);
				pointsToAnimate = 0;
			}

			fragment.refreshScore(pointsToAnimate, false);
			break;

		case 4:// score animation
			// Example: with a counter at 0 and a score of 3, three messages show 1, 2 and 3, and a
			// fourth raises the counter to 4 and schedules nothing more.
			fragment.score++;
			if (fragment.score <= BDApplication.instance.score) {
				fragment.refreshScore(fragment.score, true);
				fragment.handler.sendEmptyMessageDelayed(4, 20L);
			}

			break;
		}
	}
}
