package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bd.android.shared.LicenseException;
import com.lantavia.clueful.sdk.ClueDetails;
import com.lantavia.clueful.sdk.CluefulSdk;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows one scanned app from BDApplication.instance.scanItems, picked by the "PACKAGE" extra, with
 * its icon, name and its first clue.
 */
public class PrivacyDialog extends Activity {

	ClueDetails app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String appPackage = getIntent().getStringExtra("PACKAGE");
		// look up the scanned app for the requested package
		for (ClueDetails scanItem : BDApplication.instance.scanItems) {
			// The package is matched against packageName, not title; the first match wins.
			if (scanItem.packageName.equals(appPackage)) {
				app = scanItem;
				break;
			}
		}

		// With no matching scan item the dialog shows nothing and hands over to MainActivity
		// instead.
		if (app == null) {
			Intent forward = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(forward);
			finish();
		} else {
			// requestWindowFeature has to come before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.privacydialog);
			getWindow().setBackgroundDrawableResource(R.color.transparent);

			View li = findViewById(R.id.privacy_app_layout);
			Resources res = getResources();
			ImageView appIconView = (ImageView) li.findViewById(R.id.app_row_icon);

			CluefulSdk clueful = CluefulSdk.getInstance();

			// A LicenseException leaves the icon view as the layout defines it.
			try {
				appIconView.setImageDrawable(clueful.getIcon(app));
			} catch (LicenseException e) {
			}

			li.findViewById(R.id.app_row_arrow).setVisibility(View.INVISIBLE);
			li.findViewById(R.id.app_row_dot).setVisibility(View.INVISIBLE);
			TextView clueDesc = (TextView) li.findViewById(R.id.app_row_clue_desc);
			clueDesc.setText(R.string.notification_high);
			TextView appName = (TextView) li.findViewById(R.id.app_row_name);
			appName.setText(app.title);

			// buttons
			Button detailsButton = (Button) findViewById(R.id.privacy_details_bttn);
			detailsButton.setOnClickListener(new PrivacyDetailsListener(this));

			Button cancelButton = (Button) findViewById(R.id.privacy_cancel_bttn);
			cancelButton.setOnClickListener(new PrivacyCancelListener(this));

			// description
			LinearLayout clue = (LinearLayout) findViewById(R.id.privacy_dialog_clues);
			// Only clues[0] is drawn with its icon and title; every later non-null entry is just
			// counted.
			if (app.clues != null) {
				Drawable icon = app.clues[0].icon;
				ImageView clueIcon = (ImageView) clue.findViewById(R.id.clueIcon);

				if (icon != null) {
					clueIcon.setImageDrawable(icon);
				} else {
					clueIcon.setImageResource(R.drawable.dot_red);
				}
				int x = 0;
				// The count starts at 1 to skip the entry already shown. For clues of length 4 with
				// one null entry after index 0, x is 2 and the text gets a "2 more" suffix.
				for (int i = 1; i < app.clues.length; i++) {
					if (app.clues[i] != null) {
						x++;
					}
				}

				TextView clueText = (TextView) clue.findViewById(R.id.clueText);
				String str = app.clues[0].shortTitle;
				if (x > 0) {
					str += (" " + String.format(getString(R.string.x_more), x));
				}
				clueText.setText(str);
			}
		}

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
