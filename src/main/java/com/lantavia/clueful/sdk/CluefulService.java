/*
 * Keeps a ScanWorker fed with packages to scan: onCreate starts the worker and onDestroy shuts it
 * down. Each start command picks its work from the TRIGGER extra, queueing every cached app at
 * boot, one newly added package, or a refresh sentinel. CluefulSdk's dataCached flag is set on
 * every start command and cleared on destroy.
 */
package com.lantavia.clueful.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.bd.android.shared.AppLogger;
import com.bd.android.shared.LicenseException;

import java.util.List;

public class CluefulService extends Service {

	public final static int TRIGGER_APP_BOOT = 0;
	public final static int TRIGGER_PACKAGE_ADDED = 1;
	public final static int TRIGGER_FORCE_REFRESH = 2;

	private ScanWorker	scanner;
	private int 		startId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		scanner = new ScanWorker(this, CluefulSdk.getInstance());
		scanner.start();
	}

	@Override
	public void onDestroy() {
		scanner.shutdown();
		scanner = null;
		CluefulSdk.getInstance().dataCached = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The latest start id is kept, so stopSelfIfDone stops the service only when no newer
		// command has arrived.
		this.startId = startId;
		
		// A sticky service restarted by the system gets a null intent; no work is queued then, but
		// dataCached is still set.
		if (intent != null) {
			// An intent without TRIGGER falls back to TRIGGER_APP_BOOT and queues every cached
			// app.
			int action = intent.getIntExtra("TRIGGER", TRIGGER_APP_BOOT);
			PackageInfo packageInfo;
			String packageName;

			switch(action) {
			case TRIGGER_APP_BOOT:
				try {
					List<PackageInfo> apps = CluefulSdk.getInstance().getCachedApps();
					scanner.enqueueAll(apps);
				} catch (LicenseException e) {
					AppLogger.logError(e.toString());
				}
				break;
				
				
			case TRIGGER_PACKAGE_ADDED:
				packageName = intent.getStringExtra("PACKAGE");
				try {
					packageInfo = CluefulSdk.getInstance().getPackageInfo(packageName);
					// only user apps and updated system apps are scanned
					if (packageInfo != null && 
						((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ||
						(packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
						scanner.enqueue(packageInfo);
					}
				} catch (LicenseException e) {
					AppLogger.logError(e.toString());
				}
				break;
				
				
			case TRIGGER_FORCE_REFRESH:
				// A forced refresh queues only a sentinel, not a package.
				scanner.enqueueSentinel();
				break;
			}
			
		}
		
		CluefulSdk.getInstance().dataCached = true;
		return START_STICKY;
	}
	
	protected final void stopSelfIfDone() {
		stopSelfResult(startId);
	}
}
