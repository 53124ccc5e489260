package com.lantavia.clueful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.DeviceUtils;

/**
 * Registered when a scan ends with no network; once the network is back it scans again and asks
 * the application's handler to unregister it.
 */
final class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while still offline are ignored. The receiver acts only on one
		// that comes with a connection.
		if (DeviceUtils.isNetworkConnected(context)) {
			BDApplication.instance.refreshScan();
			BDApplication.instance.handler.sendEmptyMessage(1);
		}
	}

}
