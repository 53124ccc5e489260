package com.lantavia.clueful.sdk;

import java.util.List;

/**
 * Implemented by the host app to receive results from the SDK and its background refresh.
 */
public interface CluefulListener 
{
	
	/**
	 * Callback to notify application about status operations.
	 * @param status
	 */
	public void onStatus(int status);
	
	/**
	 * Callback used to notify application about removed apps. 
	 * @param app The entry of the app that has been removed
	 * @see ClueDetails
	 */
	public void onAppRemoved(ClueDetails app);
	
	/**
	 * Callback used to notify application about added packages, before they are scanned. 
	 * @param packageName The name of the package that has been added.
	 */
	public void onPackageAdded(String packageName);
	
	/**
	 * Callback method notifying application about the categories of the clues.  
	 * @param categories List of categories.
	 * @see CategoryInfo
	 */
	public void onCategoriesUpdated(List categories);
	
	/**
	 * Callback method called when an app is queried or gets its clues.
	 * @param app The app that was updated.
	 * @return -1 to stop the pass, 0 to go on
	 * @see ClueDetails
	 */
	public int onAppUpdated(ClueDetails app);
	
	/**
	 * Called when a refresh pass starts.
	 */
	public void onUpdateStarted();
}
