/*
 * Hosts the details screen for one scanned app. In mode 2 it finds the app in the shared scan list
 * by the package name carried in the intent action; otherwise it takes the application's selected
 * app, and it opens the main activity when neither yields one. It is the DetailsController its
 * fragment asks for the app, the name flag and the header colour. It is also a ScanListener, added
 * in onCreate and removed in onDestroy, and it forwards scan start and finish as messages 2 and 1
 * to its handler. Uninstall goes through a system delete request whose result closes the screen
 * once the package is gone.
 */
package com.lantavia.clueful;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bd.android.shared.DeviceUtils;
import com.bd.android.shared.AppLogger;
import com.lantavia.clueful.sdk.ClueDetails;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

public class AppDetailsActivity extends FragmentActivity implements DetailsController, ScanListener {

	private ClueDetails appInfo;

	/**
	 * Receives message codes from this class: 1 after a scan finishes, 2 when one starts, and 3
	 * posted after a banner delay.
	 */
	Handler handler = new AppDetailsActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			boolean isTablet = DeviceUtils.isTablet(this);
			if (!isTablet)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			Intent i = getIntent();

			// get the app to show details for; in mode 2 the action carries the package name
			if (i.getIntExtra("MODE", 1) == 2) {
				String pkgName = i.getAction();
				if (pkgName != null) {

					// Matches by exact package name and the first match wins; appInfo stays null
					// when nothing matches or the action is null.
					for (ClueDetails item : BDApplication.instance.scanItems)
						if (item.packageName.equals(pkgName)) {
							appInfo = item;
							break;
						}
				}
			} else {
				appInfo = BDApplication.instance.selectedApp;
			}

			// finish() does not return, so the layout below is still inflated. Any exception in
			// this block is only logged, not rethrown.
			if (appInfo == null) {
				// start main activity
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}

			setContentView(R.layout.appdetailsactivity);

			View hdr = findViewById(R.id.appdetails_activity_header);
			((Button) hdr.findViewById(R.id.header_menu)).setOnClickListener(new AppDetailsSettingsListener(this));
			((Button) hdr.findViewById(R.id.header_filter)).setVisibility(View.GONE);
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}

		// Runs even when setup above failed, which keeps it paired with removeListener in
		// onDestroy.
		BDApplication.instance.addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUpdateBanner();
		BDApplication.instance.refreshScan();
	}

	/**
	 * Picks the banner in priority order. A pending refresh shows the waiting text with its frame
	 * animation running. Otherwise, a network state of -2 shows the connect prompt and any other
	 * non-zero state shows the server-down text, both posting message 3 after 3000 ms. State 0
	 * hides the banner, except on API 14 and 15, where message 3 is posted after 100 ms instead.
	 */
	final void refreshUpdateBanner() {
		BDApplication app = BDApplication.instance;

		View update = findViewById(R.id.appdetails_update);
		TextView message = (TextView) update.findViewById(R.id.update_message);

		if (BDApplication.refreshPending) {
			update.setVisibility(View.VISIBLE);
			message.setText(R.string.cloud_wait);

			Drawable frameAnimation = update.findViewById(R.id.update_loading).getBackground();
			((AnimationDrawable) frameAnimation).start();
		} else {
			if (app.networkState == -2) {
				update.setVisibility(View.VISIBLE);
				message.setText(R.string.connect_internet);

				handler.sendEmptyMessageDelayed(3, 3000);
			} else if (app.networkState != 0) {
				update.setVisibility(View.VISIBLE);
				message.setText(R.string.server_down);

				handler.sendEmptyMessageDelayed(3, 3000);
			} else {
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
						|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					handler.sendEmptyMessageDelayed(3, 100);
				else
					update.setVisibility(View.GONE);
			}

			// Resets the state once it has been shown, so the next refresh hides the banner unless
			// the state is set non-zero again. This line is skipped while a refresh is pending.
			app.networkState = 0;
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

	@Override
	protected void onDestroy() {
		BDApplication.instance.removeListener(this);
		super.onDestroy();
		System.gc();
	}

	/**
	 * A short press of the menu key opens settings. The key event is consumed either way, so a
	 * long press does nothing.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (!event.isLongPress()) {
				Intent intent = new Intent(BDApplication.instance, SettingsActivity.class);
				startActivity(intent);
			}
			return true;

		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 0 comes from uninstall(). The result code is ignored; only the package
		// lookup decides whether to close.
		case 0:
			boolean finish = true;

			// check if the application was uninstalled
			PackageManager pm = getPackageManager();

			try {
				// A missing package throws NameNotFoundException, leaving finish true. A package
				// that is still installed clears the flag that uninstall() set.
				if (pm.getPackageInfo(appInfo.packageName, 0) != null)
					finish = false;
			} catch (PackageManager.NameNotFoundException e) {
				// uninstalled
			}

			if (finish) {
				// close current details activity
				setResult(RESULT_OK);
				GoogleAnalytics.getInstance(BDApplication.instance).getDefaultTracker()
						.sendEvent("UserActions", "Uninstall", "AppDetailsActivity", Long.valueOf(0L));
				finish();
			} else {
				BDApplication.instance.scoreUpdatePending = false;
			}

			break;
		case 1:
			// On RESULT_OK this reopens the app list with the returned filter, using
			// Integer.MAX_VALUE when the data has no FILTER extra.
			if (resultCode == RESULT_OK) {
				Intent act = new Intent(BDApplication.instance, AppsActivity.class);
				act.putExtra("APPS_FILTER", data.getIntExtra("FILTER", Integer.MAX_VALUE));
				startActivity(act);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onScanStarted() {
		handler.sendEmptyMessage(2);
	}

	@Override
	public final void onScanFinished() {
		handler.sendEmptyMessage(1);
	}

	@Override
	public final ClueDetails getAppInfo() {
		return appInfo;
	}

	@Override
	public final boolean showsAppName() {
		return true;
	}

	/**
	 * Maps the fragment's level to a background: 3 gives red, 1 and 2 give orange, 0 gives green,
	 * and anything else, such as -1 for an unanalyzed app, gives the unknown header.
	 */
	@Override
	public final void showHeaderLevel(int level) {
		int header = 0;
		View hdr = findViewById(R.id.appdetails_activity_header);

		switch (level) {
		case 3:
			header = R.drawable.bg_red_header;
			break;
		case 1:
			header = R.drawable.bg_orange_header;
			break;
		case 0:
			header = R.drawable.bg_green_header;
			break;
		case 2:
			header = R.drawable.bg_orange_header;
			break;
		default:
			header = R.drawable.bg_unknown_header;
		}

		hdr.setBackgroundResource(header);
	}

	@Override
	public final void uninstall() {
		// Set before the delete screen opens; onActivityResult clears it if the app is still
		// installed.
		BDApplication.instance.scoreUpdatePending = true;

		Uri packageUri = Uri.fromParts("package", appInfo.packageName, null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);

		try {
			// A failed launch is swallowed, which leaves scoreUpdatePending set to true.
			startActivityForResult(uninstallIntent, 0);
		} catch (Exception e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only id 2 builds a dialog; every other id returns null.
		if (id == 2) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.share);

			builder.setMessage("This will let you share this info on social networks, but it's not implemented in this beta version.");

			builder.setPositiveButton(android.R.string.ok, new AppDetailsNoopDialogListener(this));

			dialog = builder.create();
		}

		return dialog;
	}

	@Override
	public final void share() {
		ShareHelper.share(0, appInfo, this);
	}
}
