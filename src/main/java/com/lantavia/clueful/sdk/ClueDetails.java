package com.lantavia.clueful.sdk;

/**
 * An application installed on the device with the clues it has
 */
public final class ClueDetails
{
	/**
	 * Version code of the application.
	 */
	public String versionCode;
	
	/**
	 * Scan state: 1 querying, 2 clues from the server, 3 clues matched on permissions, 4 none
	 */
	public int state;
	
	/**
	 * Bit mask of the categories of its clues
	 */
	public int categoryMask;
	
	/**
	 * Application label.
	 */
	public String title;
	
	/**
	 * Package name.
	 */
	public String packageName;

	/**
	 * Permissions the application requests
	 */
	public String[] permissions;
	
	/**
	 * Entry key: a hash of the package, its version code and size
	 */
	protected String key;
	
	/**
	 * Server revision of its clues; 0 until the server answered.
	 */
	protected int revision;
	
	/**
	 * Clues of the application, highest weight first
	 */
	public AppClueInfo[] clues;
	
	/**
	 * All other fields start at their Java defaults: null references and zero numbers.
	 */
	public ClueDetails()
	{
		// Default revision is 0, meaning no server answer yet.
		revision = 0;
	}
}
