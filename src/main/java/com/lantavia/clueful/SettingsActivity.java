/*
 * Settings screen linking to the about and EULA pages, the publisher's store listing, an
 * abuse-report mail chooser, and an offer for the extra security app. The activity is the click
 * listener for every row, toggle and offer button, and onClick branches on the view id. onResume
 * checks whether the security app is installed and shows either the toggle or the installed
 * marker.
 */
package com.lantavia.clueful;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bd.android.shared.DeviceUtils;
import com.bd.android.shared.LicenseException;
import com.lantavia.clueful.sdk.CluefulSdk;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

public class SettingsActivity extends Activity implements OnClickListener {
	/**
	 * Offer dialog, built anew on each extra-security click while the app is absent; its buttons
	 * read this field.
	 */
	Dialog dialog;

	ToggleButton extraSecurityToggle;

	/**
	 * Refreshed in each onResume; it keeps its last value, false on the first resume, when the
	 * lookup throws a LicenseException.
	 */
	private boolean extraSecurityInstalled = false;

	View extraInstalledView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		// Phones are locked to portrait; tablets keep any orientation.
		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.settings_activity);

		View header = findViewById(R.id.settings_header);
		// In the shared header, the filter button is hidden and the menu button is drawn as
		// active.
		header.findViewById(R.id.header_filter).setVisibility(Button.GONE);
		Button menuButton = (Button) header.findViewById(R.id.header_menu);
		menuButton.setBackgroundResource(R.drawable.menu_icon_active);

		View extra_security_header = findViewById(R.id.settings_extra_security_header);
		extra_security_header.setOnClickListener(this);

		findViewById(R.id.settings_extra_security_container).setOnClickListener(this);

		findViewById(R.id.settings_about_layout).setOnClickListener(this);
		findViewById(R.id.settings_eula_layout).setOnClickListener(this);
		findViewById(R.id.settings_more_apps_layout).setOnClickListener(this);
		findViewById(R.id.settings_raport_abuse_layout).setOnClickListener(this);

		extraSecurityToggle = (ToggleButton) findViewById(R.id.settings_extra_security_btn);
		extraSecurityToggle.setOnClickListener(this);

		extraInstalledView = extra_security_header.findViewById(R.id.settings_extra_installed_btn);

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

	@Override
	public void onResume() {
		super.onResume();

		try {
			extraSecurityInstalled = CluefulSdk.getInstance().hasApp("com.lantavia.security");
		} catch (LicenseException e) {
		}

		if (!extraSecurityInstalled) {
			extraSecurityToggle.setVisibility(View.VISIBLE);
			// The toggle is forced off because clicking it only opens the offer and never stores a
			// choice.
			extraSecurityToggle.setChecked(false);
			extraInstalledView.setVisibility(View.GONE);
		} else {
			extraInstalledView.setVisibility(View.VISIBLE);
			extraSecurityToggle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_about_layout:
			// About and EULA use the same activity and differ only by the intent action string,
			// about or eula.
			startActivity(new Intent("about", null, this, AboutEulaActivity.class));
			break;

		case R.id.settings_eula_layout:
			startActivity(new Intent("eula", null, this, AboutEulaActivity.class));
			break;

		case R.id.settings_more_apps_layout:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://search?q=pub:Lantavia&referrer=utm_source%3DClueful_moreapps%26utm_medium%3DClueful_moreapps%26utm_campaign%3DClueful_moreapps"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With no app to handle market links, startActivity throws and the exception is
			// dropped; the analytics event is sent either way.
			try {
				startActivity(intent);
			} catch (Exception ex) {
			}
			
			GoogleAnalytics.getInstance(BDApplication.instance).getDefaultTracker()
					.sendEvent("UserActions", "Open BD apps in GPlay", "SettingsActivity", 0L);
			
			break;

		case R.id.settings_raport_abuse_layout:
			Intent email_intent = new Intent(Intent.ACTION_SEND);
			email_intent.setType("message/rfc822");
			email_intent.putExtra(Intent.EXTRA_SUBJECT, "Clueful - reporting an abuse");
			email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "abuse-reports@vendor.example" });
			email_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(Intent.createChooser(email_intent, null));
			} catch (Exception ex) {
			}
			break;

		case R.id.settings_extra_security_btn:
		case R.id.settings_extra_security_header:
		case R.id.settings_extra_security_container:

			// When the app is already installed, a click only unchecks the toggle.
			if (!extraSecurityInstalled) {
				dialog = new Dialog(this);
				dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
				// requestWindowFeature must run before setContentView, which is why the title
				// feature is set up first.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.notif_dlg);
				dialog.setCanceledOnTouchOutside(true);

				TextView text1 = (TextView) dialog.findViewById(R.id.notif_dlg_text1);
				TextView text2 = (TextView) dialog.findViewById(R.id.notif_dlg_text2);

				text1.setText(Html.fromHtml(getString(R.string.extra_security_dlg_header)));
				text2.setText(Html.fromHtml(getString(R.string.extra_security_dlg_content)));

				// The dialog's buttons are routed back to this same onClick and handled by the two
				// cases below.
				dialog.findViewById(R.id.notif_dlg_btn_ok).setOnClickListener(this);
				dialog.findViewById(R.id.notif_dlg_btn_cancel).setOnClickListener(this);

				dialog.show();
			}

			extraSecurityToggle.setChecked(false);

			break;

		// This case has no break, so after opening the store link it falls through and also
		// dismisses the dialog.
		case R.id.notif_dlg_btn_ok:
			GoogleAnalytics.getInstance(BDApplication.instance).getDefaultTracker()
					.sendEvent("UserActions", "Open BMS in GPlay", "SettingsActivity", 0L);
			
			// open in gplay
			Intent intent1 = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.lantavia.security&referrer=utm_source%3DClueful_extra_security%26utm_medium%3DClueful_extra_security%26utm_campaign%3DClueful_extra_security"));
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent1);
			} catch (Exception ex) {
			}

		case R.id.notif_dlg_btn_cancel:
			// dialog is set only when the offer was built, which is also the only place these two
			// button ids get this listener.
			dialog.dismiss();
			break;

		}
	}

}
