package com.lantavia.clueful.sdk;

import java.util.List;

/**
 * Callback delivering the clues info fetched from server
 */
public interface CluesCallback {
	/**
	 * Callback to deliver the clues info for requested applications
	 * @param cluesInfo The list of info records for the requested clues
	 */
	public void onCluesInfo(List cluesInfo);
}
