/*
 * Shows a dialog-styled screen announcing a score increase, with share and dismiss buttons. POINTS
 * is read in onCreate and again in onNewIntent, and onResume writes it into the message, so a new
 * intent updates the text. A zero or missing POINTS finishes the screen at once, without a layout.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class ScoreIncreasedDlg extends Activity {

	/**
	 * Points shown in the message; 0 when the extra is absent.
	 */
	private int points;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		points = this.getIntent().getIntExtra("POINTS", 0);

		if (points != 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.notif_dlg);
			getWindow().setBackgroundDrawableResource(R.color.transparent);

			ImageView imageIcon = (ImageView) findViewById(R.id.notif_dlg_icon);
			imageIcon.setImageResource(R.drawable.ic_launcher);

			TextView text2 = (TextView) findViewById(R.id.notif_dlg_text2);
			text2.setVisibility(TextView.GONE);

			Button btnOk = (Button) findViewById(R.id.notif_dlg_btn_ok);
			btnOk.setText(R.string.share_with_friends);
			btnOk.setOnClickListener(new ScoreShareListener(this));

			Button btnCancel = (Button) findViewById(R.id.notif_dlg_btn_cancel);
			btnCancel.setText(R.string.dismiss);
			btnCancel.setOnClickListener(new ScoreDismissListener(this));
		} else {
			finish();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		points = intent.getIntExtra("POINTS", 0);
	}

	@Override
	public void onResume() {
		TextView text1 = (TextView) findViewById(R.id.notif_dlg_text1);
		// text1 is null when onCreate finished early without a layout, so this check skips the
		// formatting then.
		if (text1 != null) {
			text1.setText(String.format(getString(R.string.score_increased_dlg_message), points));
		}

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
