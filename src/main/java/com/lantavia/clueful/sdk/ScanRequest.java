package com.lantavia.clueful.sdk;

/**
 * Request item handed to the cloud client for one application
 */
public final class ScanRequest {
	protected ScanRequest(AppListManager owner) {
    	this.owner = owner;
    }
	final AppListManager owner;
	//the concatenation of package name and version (with ":" as separator)
	String packageAndVersion;
	/**
	 * Entry key the cloud echoes back as the package name of its results.
	 */
	String cacheKey;
}
