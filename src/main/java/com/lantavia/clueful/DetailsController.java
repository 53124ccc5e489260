package com.lantavia.clueful;

import com.lantavia.clueful.sdk.ClueDetails;

/**
 * Callbacks a host gives to the detail and list fragments that drive it.
 */
public interface DetailsController {
	public ClueDetails getAppInfo();
	public void showHeaderLevel (int level);
	public void uninstall();
	public void share();
	/**
	 * Tells the details whether they show the app's name and icon themselves.
	 */
	public boolean showsAppName();
}
