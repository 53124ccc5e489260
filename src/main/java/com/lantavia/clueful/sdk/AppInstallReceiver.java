/*
 * Reacts to package install and removal broadcasts only once CluefulSdk is initialized. An added
 * package that isn't excluded is reported to the SDK and handed to CluefulService with
 * TRIGGER_PACKAGE_ADDED for scanning, while a removed package is reported on a new thread through
 * PackageRemovedRunnable.
 */
package com.lantavia.clueful.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		final CluefulSdk state = CluefulSdk.getInstance();
		if (state.isInitialized()) {
			// compareTo returning zero means the action string equals the constant; the two checks
			// run independently.
			if (action.compareTo(Intent.ACTION_PACKAGE_ADDED) == 0) {
				// strip the "package:" prefix of the data URI
				String pkg = intent.getDataString().substring(8);

				if (!CluefulSdk.isExcludedPackage(pkg)) {
					state.notifyPackageAdded(pkg);
					Intent scanServiceIntent = new Intent(context,
							CluefulService.class);
					scanServiceIntent.putExtra("PACKAGE", pkg);
					scanServiceIntent.putExtra("TRIGGER", CluefulService.TRIGGER_PACKAGE_ADDED);
					context.startService(scanServiceIntent);
				}
			}

			if (action.compareTo(Intent.ACTION_PACKAGE_REMOVED) == 0) {
				// The prefix "package:" is eight characters, so "package:com.example.app" becomes
				// "com.example.app".
				String pkg = intent.getDataString().substring(8);

				new Thread(new PackageRemovedRunnable(this, state, pkg)).start();
			}
		}

	}

}
