/*
 * On every broadcast it receives, whatever the intent, asks the application to send a version
 * check.
 */
package com.lantavia.clueful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BDApplication.instance.sendVersionCheck();
	}

}
