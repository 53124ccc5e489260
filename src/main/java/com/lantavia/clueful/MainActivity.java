package com.lantavia.clueful;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bd.android.shared.DeviceUtils;
import com.lantavia.clueful.sdk.CluefulSdk;

/**
 * Main activity: just a logo and a retry button on error.
 */
public class MainActivity extends Activity implements ScanListener {
	
	/**
	 * Handler for the loading and error state messages.
	 * @see MainStatusHandler
	 */
	Handler statusHandler = new MainStatusHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		View header = findViewById(R.id.main_header);
		ImageView icon = (ImageView)header.findViewById(R.id.header_icon);
		icon.setImageResource(R.drawable.ic_launcher);
		TextView text = (TextView)header.findViewById(R.id.header_text);
		text.setText(getString(R.string.app_name));
		header.findViewById(R.id.header_menu).setVisibility(View.GONE);
		header.findViewById(R.id.header_filter).setVisibility(View.GONE);

		View errorLayout = findViewById(R.id.main_error_layout);
		errorLayout.setVisibility(View.GONE);
		Button retryButton = (Button)errorLayout.findViewById(R.id.main_retry_button);
		retryButton.setOnClickListener(new MainRetryListener(this));

		if (!DeviceUtils.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// show EULA at first run
		if (!BDApplication.updatesEnabled) {
			Intent eulaIntent = new Intent(BDApplication.instance, EulaActivity.class);
			startActivityForResult(eulaIntent, 0);
		} else {
			proceed();
		}
	}

	/**
	 * Restarts the loading animation while it is visible.
	 */
	@Override
	public void onResume() {
		// The spinner animation has to be started again on resume while it is visible.
		View mainLoadingSpinner = findViewById(R.id.main_loading);
		if (mainLoadingSpinner.getVisibility() == View.VISIBLE) {
			((AnimationDrawable)
			mainLoadingSpinner.getBackground()).start();
		}
		super.onResume();
	}

	/**
	 * If cached data is available, go straight to the dashboard; otherwise
	 * listen to the scan engine while it starts.
	 */
	private void proceed() {
		// With cached data the engine is started and the dashboard opens at once, with no
		// listener. Otherwise the listener is registered before the engine starts, so no scan
		// event is missed.
		if (CluefulSdk.isDataCached(this)) {
			BDApplication.instance.initScanEngine();
            Intent intent = new Intent(getApplicationContext(),
					DashboardActivity.class);
            startActivity(intent);
            finish();
		} else {
			BDApplication.instance.addListener(this);
			BDApplication.instance.initScanEngine();
		}
	}

    /**
     * Unregisters even if the listener was never added in the cached path.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        BDApplication.instance.removeListener(this);
        System.gc();
    }

	@Override
	public final void onScanStarted() {
		statusHandler.sendEmptyMessage(2);
	}
    
	@Override
	public final void onScanFinished() {
		statusHandler.sendEmptyMessage(1);
	}

	/**
	 * If EulaActivity resulted in ACCEPT then proceed.
	 * Else close the app.
	 */
	@Override
	protected void onActivityResult
		(int requestCode, int resultCode, Intent intent)
	{
		// Any result other than RESULT_OK, including pressing back, closes the app.
		if (resultCode == RESULT_OK)
			proceed();
		else
			finish();
	}

}
