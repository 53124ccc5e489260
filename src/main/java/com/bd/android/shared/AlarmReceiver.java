/*
 * Receives license alarm broadcasts and starts a check on the matching activator: the product
 * license action goes to ProdLicenseActivator and the SDK license action goes to LicenseActivator.
 */
package com.bd.android.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver for alarms
 *
 * com.bd.android.shared.action.PRODUCT_LICENSE :: product license server contact dates
 * com.bd.android.shared.action.SDK_LICENSE  :: sdk license server contact dates
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (LicensePreferences.isDebugMode()) {
			Log.d("BDAPP", "shared.AlarmReceiver onReceive");
		}
		String action = null;

		if (intent != null) {
		  action = intent.getAction();
		}

		// A null intent, or one without an action, falls through without checking anything.
		if (action != null) {
			if (action.equals("com.bd.android.shared.action.PRODUCT_LICENSE")) {
				ProdLicenseActivator lm = ProdLicenseActivator.getInstance();
				// getInstance can return null, and then no check runs for this alarm.
				if (lm != null)
					lm.checkLicense();
			}
			if (action.equals("com.bd.android.shared.action.SDK_LICENSE")) {
				LicenseActivator lm = LicenseActivator.getInstance();
				if (lm != null)
					lm.checkLicense();
			}
		}
	}

}
