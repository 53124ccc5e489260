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
	 * Callback used to notify application about clues. 
	 * @param clue The clue that has been added
	 * @see ClueDetails
	 */
	public void onClueAdded(ClueDetails clue);
	
	/**
	 * Callback used to notify application about removed packages. 
	 * @param packageName The name of the package that has been removed.
	 */
	public void onPackageRemoved(String packageName);
	
	/**
	 * Callback method notifying application that there are changed clues that it should fetch.  
	 * @param clues List of clues that have been changed.
	 * @see ClueDetails
	 */
	public void onCluesUpdated(List clues);
	
	/**
	 * Callback method called when a clue is requested.
	 * @param clue The clue that was requested.
	 * @see ClueDetails
	 */
	public int onClueRequested(ClueDetails clue);
	
	/**
	 * Called when a refresh pass has ended.
	 */
	public void onUpdateFinished();
}
