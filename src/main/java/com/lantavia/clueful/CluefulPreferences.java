/*
 * Wraps the private preference file named Clueful. open must come first: it loads the file and
 * makes one editor, the setters only stage values in it, and commit writes them. Before open, the
 * update-version and EULA getters return 0 and false, and their setters do nothing.
 */
package com.lantavia.clueful;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public final class CluefulPreferences {

	private SharedPreferences prefs;
	private Editor editor;

	public final void open(Context context) {
		prefs = context.getSharedPreferences("Clueful", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public final void commit() {
		if (editor != null) {
			editor.commit();
		}
	}

	public final int getUpdateVersion() {
		if (prefs != null) {
			return prefs.getInt("UPDATE_VERSION", 0);
		}

		return 0;
	}

	public final void setUpdateVersion(int newVersion) {
		if (editor != null) {
			editor.putInt("UPDATE_VERSION", newVersion);
		}
	}

	public final boolean isEulaAccepted() {
		if (prefs != null) {
			return prefs.getBoolean("EULA", false);
		}

		return false;
	}

	public final void setEulaAccepted() {
		if (editor != null) {
			editor.putBoolean("EULA", true);
		}
	}

	/**
	 * These two accessors have no null check, so calling them before open throws a
	 * NullPointerException.
	 */
	public final boolean isEolNotificationShown() {
		return this.prefs.getBoolean("EOL_NOTIFICATION_SHOWED", false);
	}

	public final void setEolNotificationShown() {
		this.editor.putBoolean("EOL_NOTIFICATION_SHOWED", true);
	}

}
