/*
 * Background thread that batches queued packages and hands them to CluefulSdk.saveApps. Producers
 * append under the object's lock and notify. The run loop empties the whole queue into a local
 * list under that lock, then saves outside it, so enqueuing never waits for a save. After each
 * batch it waits up to 20 seconds; if nothing arrives, it stops and calls stopSelfIfDone.
 */
package com.lantavia.clueful.sdk;

import android.content.pm.PackageInfo;

import com.bd.android.shared.AppLogger;
import com.bd.android.shared.LicenseException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class ScanWorker extends Thread {

	private CluefulSdk 	scanHelper;
	private boolean 	stopped = false;
	private List 		pendingPackages;
	CluefulService 		service;

	public ScanWorker(CluefulService service, CluefulSdk scanHelper) {
		this.service = service;
		this.scanHelper = scanHelper;
		pendingPackages = new LinkedList();
	}

	public final synchronized void enqueue(PackageInfo pkg) {
		try {
			pendingPackages.add(pkg);
			notify();
		} catch (Throwable t) {
			AppLogger.logError(t.toString());
		}
	}

	public final synchronized void enqueueAll(List list) {
		try {
			pendingPackages.addAll(list);
			notify();
		} catch (Throwable t) {
			AppLogger.logError(t.toString());
		}
	}

	/**
	 * The null is queued as an ordinary element and reaches saveApps inside the next batch.
	 */
	public final synchronized void enqueueSentinel() {
		try {
			pendingPackages.add(null);
			notify();
		} catch (Throwable t) {
			AppLogger.logError(t.toString());
		}
	}

	/**
	 * Wakes a waiting loop; if the queue is empty then, it still calls stopSelfIfDone before
	 * exiting.
	 */
	public final synchronized void shutdown() {
		stopped = true;
		this.notify();
	}

	@Override
	public final void run() {
		ArrayList queue = new ArrayList(64);		
		while (!stopped) {
			synchronized(this) {
				queue.addAll(pendingPackages);
				pendingPackages.clear();				
			}
			if (queue.size() > 0) {
				try {
					scanHelper.saveApps(queue);
				} catch (LicenseException e) {
					AppLogger.logError(e.toString());
				}
				queue.clear();
			}
			synchronized(this) {
				// waits up to 20 seconds for new packages, then stops the service
		    	while (!stopped && pendingPackages.size() == 0) {
		    		try {
		    			this.wait(20000);
		    		} catch (InterruptedException e1) {
		    		}
		    		// Also reached after an interrupt, which is ignored.
		    		if (pendingPackages.size() == 0) {
		    			stopped = true;
		    			service.stopSelfIfDone();
		    		}
		    	}
		    }
        }
	}
}
