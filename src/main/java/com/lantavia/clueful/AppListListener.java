package com.lantavia.clueful;

import com.lantavia.clueful.sdk.ClueDetails;

import java.util.List;

/**
 * Receives the filtered app list and the app picked from it, and gives the filter.
 */
public interface AppListListener {
	public void setApps(final List appsList);
	public void selectApp(ClueDetails info);
	public int getFilter();
}
