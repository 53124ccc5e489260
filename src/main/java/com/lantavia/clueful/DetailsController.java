package com.lantavia.clueful;

import com.lantavia.clueful.sdk.ClueDetails;

/**
 * Callbacks a host gives to the detail and list fragments that drive it.
 */
public interface DetailsController {
	public ClueDetails getAppInfo();
	public void showPage (int n);
	public void refresh();
	public void openDetails();
	/**
	 * Tells callers whether app info can be read yet.
	 */
	public boolean isReady();
}
