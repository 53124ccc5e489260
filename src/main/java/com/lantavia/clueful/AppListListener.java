package com.lantavia.clueful;

import com.lantavia.clueful.sdk.ClueDetails;

import java.util.List;

/**
 * Receives the app list and single app entries as they arrive.
 */
public interface AppListListener {
	public void setApps(final List appsList);
	public void addAppInfo(ClueDetails info);
	public int getAppCount();
}
