// Stands in for the apps installed on the phone: installs those of sample-apps.json (stubs/data)
// into Robolectric's package manager.
package com.lantavia.clueful;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

public final class SampleApps {

	private SampleApps() {
	}

	/**
	 * Installs every sample app as a user (non-system) app.
	 * @return the number of apps installed
	 */
	public static int install(Context context) throws Exception {
		JSONArray apps = new JSONObject(ClueServer.read("/sample-apps.json")).getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			PackageInfo info = new PackageInfo();
			info.packageName = app.getString("package");
			info.versionCode = app.getInt("versionCode");
			info.versionName = app.optString("versionName", null);
			JSONArray perms = app.optJSONArray("permissions");
			if (perms != null) {
				info.requestedPermissions = new String[perms.length()];
				for (int j = 0; j < perms.length(); j++) info.requestedPermissions[j] = perms.getString(j);
			}
			ApplicationInfo ai = new ApplicationInfo();
			ai.packageName = info.packageName;
			ai.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE;
			ai.nonLocalizedLabel = app.getString("label");
			// the app hashes the size of the APK file, so every app needs one
			ai.sourceDir = "/data/app/" + info.packageName + "-1/base.apk";
			ai.publicSourceDir = ai.sourceDir;
			info.applicationInfo = ai;
			Shadows.shadowOf(context.getPackageManager()).installPackage(info);
		}
		return apps.length();
	}

	/** Uninstalls a package, as the system's package installer would. */
	public static void remove(Context context, String packageName) {
		Shadows.shadowOf(context.getPackageManager()).removePackage(packageName);
	}
}
