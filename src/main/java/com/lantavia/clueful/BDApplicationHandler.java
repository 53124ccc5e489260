/*
 * Runs application-wide work from messages: what 1 unregisters the connectivity receiver, and what
 * 2 opens ScoreIncreasedDlg with the points gained.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class BDApplicationHandler extends Handler {
	final BDApplication application;

	BDApplicationHandler(BDApplication application) {
		this.application = application;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.application
					.unregisterReceiver(BDApplication.connectivityReceiver);
			break;
		case 2:
			Intent intent = new Intent(this.application
					.getApplicationContext(), ScoreIncreasedDlg.class);
			// POINTS is the gain since the previous score, e.g. score 120 and previousScore 100
			// give 20.
			intent.putExtra("POINTS", this.application.score
					- this.application.previousScore);
			// Starting an activity from the Application needs NEW_TASK; SINGLE_TOP reuses the
			// dialog if it is already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			this.application.startActivity(intent);
			break;
		}
	}
}
