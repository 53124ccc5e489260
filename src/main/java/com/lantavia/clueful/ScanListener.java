/*
 * Callbacks an implementer receives when a scan starts and when it finishes.
 */
package com.lantavia.clueful;

public interface ScanListener {
	
	public void onScanStarted();
	
	public void onScanFinished();
	
}
