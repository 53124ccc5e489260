/*
 * Wraps PackageManager lookups for labels, icons, installed state and package info; each catches
 * any exception, logs it and returns a fallback instead of throwing. init must run first to set
 * the context and manager. getUserInstalledApps lists installed packages with their permissions,
 * dropping system apps that were never updated and packages CluefulSdk excludes.
 */
package com.lantavia.clueful.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bd.android.shared.AppLogger;

import java.util.ArrayList;
import java.util.List;

public final class PackageHelper {

	private static PackageHelper instance = null;
	private Context context = null;
	private PackageManager packageManager = null;

	public final boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		// An unknown package makes getPackageInfo throw, so the answer is false and an error is
		// logged.
		try {
			if (packageName != null)
				installed = packageManager.getPackageInfo(packageName, 0) != null;
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		return installed;
	}

	public final Drawable getAppIcon(String packageName) {
		Drawable appIcon = null;
		try {
			if (packageName != null && packageManager != null)
				appIcon = packageManager.getApplicationIcon(packageName);
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		return appIcon;
	}

	public final String getAppLabel(String packageName) {
		String appLabel = "";
		// On any failure, such as a null name or an unknown package, the label stays empty.
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					packageName, 0);
			if (applicationInfo != null)
				appLabel = applicationInfo.loadLabel(packageManager)
						.toString();
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		return appLabel;
	}

	public final void init(Context context) {
		this.context = context;

		packageManager = this.context.getPackageManager();
	}

	public final ArrayList<PackageInfo> getUserInstalledApps() {
		ArrayList<PackageInfo> filteredApps = null;
		// Returns null rather than an empty list when no context is set, when there is no manager,
		// or when the lookup throws; an empty list means no app passed the filter.
		if (this.context == null)
			return filteredApps;

		try {
			PackageManager packageManager = this.context.getPackageManager();
			if (packageManager == null)
				return filteredApps;

			List<PackageInfo> apps = packageManager.getInstalledPackages(
					PackageManager.GET_PERMISSIONS);

			filteredApps = new ArrayList<PackageInfo>();

			for (PackageInfo app : apps) {
				// For example, SYSTEM alone skips the app, while SYSTEM with UPDATED_SYSTEM_APP,
				// or no SYSTEM flag, keeps it.
				if (((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) &&
					((app.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
					// skip system apps that have not been updated
					continue;
				}
				if (CluefulSdk.isExcludedPackage(app.packageName))
					continue;
				filteredApps.add(app);
			}

		} catch (Exception e) {
			AppLogger.logError(e.toString());
			filteredApps = null;
		}

		return filteredApps;
	}

	public final PackageInfo getPackageInfo(String packageName) {
		PackageInfo packageInfo = null;
		try {
			// GET_PERMISSIONS fills requestedPermissions; a null or unknown name yields null.
			if (packageName != null)
				packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		return packageInfo;
	}
}
