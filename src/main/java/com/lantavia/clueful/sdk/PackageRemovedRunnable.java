/*
 * Runs on the thread that AppInstallReceiver starts and passes the removed package name to
 * CluefulSdk.notifyPackageRemoved.
 */
package com.lantavia.clueful.sdk;

final class PackageRemovedRunnable implements Runnable {
	final AppInstallReceiver	receiver;
	final CluefulSdk 			state;
	final String 				packageName;

	PackageRemovedRunnable(AppInstallReceiver receiver,
			CluefulSdk state, String name) {
		this.receiver = receiver;
		this.state = state;
		this.packageName = name;
	}

	@Override
	public final void run() {
		state.notifyPackageRemoved(packageName);
	}
}
