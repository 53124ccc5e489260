/*
 * Hosts the dashboard screen: it locks phones to portrait, wires the header buttons, and registers
 * with BDApplication as a scan listener for its whole lifetime. Scan start and finish callbacks
 * are queued to DashboardActivityHandler as messages 2 and 1. On each resume, refreshUpdateBanner
 * picks a banner from BDApplication.refreshPending and networkState. Category choices arrive
 * through accept, from the fragment or from an activity result, and open AppsActivity with the
 * chosen filter.
 */
package com.lantavia.clueful;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bd.android.shared.DeviceUtils;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Main view activity.
 */
public class DashboardActivity extends FragmentActivity
		implements IntCallback, ScanListener {

	/**
	 * Update message and state handler.
	 * @see DashboardActivityHandler
	 */
	Handler handler = new DashboardActivityHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The orientation is requested before super.onCreate and before the content view is set;
		// tablets keep the system's orientation.
		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);

		// Paired with removeListener in onDestroy, so the registration lasts from creation until
		// destruction.
		BDApplication.instance.addListener(this);
		setContentView(R.layout.dashboard);

		// Resource id 0 clears any background the layout gave the banner.
		findViewById(R.id.dashboard_update_layout).setBackgroundResource(0);
		((Button)findViewById(R.id.header_filter)).
			setOnClickListener(new DashboardFilterClickListener(this));
		((Button)findViewById(R.id.header_menu)).
			setOnClickListener(new DashboardSettingsClickListener(this));
		findViewById(R.id.eol_header).setOnClickListener(
			new DashboardEolClickListener(this));
		BDApplication.instance.updateRiskLevelLabels();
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
	protected void onDestroy() {
		BDApplication.instance.removeListener(this);
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUpdateBanner();
		BDApplication.instance.refreshScan();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// escape if we are still in the long press window
			if (event.isLongPress())
				return true;
			Intent intentSettings = new Intent(BDApplication.instance, 
					SettingsActivity.class);
			startActivity(intentSettings);

			// acknowledge the keypress and dont leak it to the system
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	final void refreshUpdateBanner() {
		BDApplication app = BDApplication.instance;
		View bannerLayout = findViewById(R.id.dashboard_update_layout);
		TextView bannerMessage =
			(TextView)bannerLayout.findViewById(R.id.update_message);

		// Three different message banners: wait, no connection, server down
		if (BDApplication.refreshPending) {
			// While a refresh is pending, the wait text and spinner animation are shown and
			// networkState is left untouched, so an error recorded meanwhile is still shown by the
			// first call after the refresh ends.
			bannerLayout.setVisibility(View.VISIBLE);
			bannerMessage.setText(R.string.cloud_wait);
			View loadingSpinner =
				bannerLayout.findViewById(R.id.update_loading);
			((AnimationDrawable)
				loadingSpinner.getBackground()).start();
		} else {
			// Autodismiss on handler timer
			if (app.networkState == -2) {
				bannerLayout.setVisibility(View.VISIBLE);
				bannerMessage.setText(R.string.connect_internet);
				// Example: networkState -2 shows the connect-internet text and queues message 3
				// for DashboardActivityHandler 3000 ms later; any other non-zero value does the
				// same with the server-down text.
				handler.sendEmptyMessageDelayed(3, 3000);
			} else if (app.networkState != 0) {
				bannerLayout.setVisibility(View.VISIBLE);
				bannerMessage.setText(R.string.server_down);
				handler.sendEmptyMessageDelayed(3, 3000);
			} else {
				/* On API 14 and 15 the banner is hidden through the handler,
				 * shortly delayed, instead of right away */
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
						Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					handler.sendEmptyMessageDelayed(3, 200);
				} else {
					bannerLayout.setVisibility(View.GONE);
				}
			}
			// the error is shown only once
			app.networkState = 0;
		}
	}

	@Override
	public final void onScanStarted() {
		// Queued as message 2 instead of touching views here; DashboardActivityHandler decides
		// what changes.
		handler.sendEmptyMessage(2);
	}

	@Override
	public final void onScanFinished() {
		handler.sendEmptyMessage(1);
	}

	@Override
	public final void accept(int newFilter) {
		// The filter is the int id of the chosen row; Integer.MAX_VALUE is the value used when no
		// category is picked.
		Intent intent = new Intent(BDApplication.instance, AppsActivity.class);
		intent.putExtra("APPS_FILTER", newFilter);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					// Only request code 1 with RESULT_OK is acted on; a missing FILTER extra falls
					// back to Integer.MAX_VALUE, the no-category value.
					accept(data.getIntExtra("FILTER", Integer.MAX_VALUE));
					break;
				default:
					break;
			}
		}
	}

}
