package com.lantavia.clueful.sdk;

/**
 * Details of given Clue with references to the applications installed on the device that have given clue
 */
public final class ClueDetails
{
	/**
	 * Unique ID of clue.
	 */
	public String id;
	
	/**
	 * The minimum version
	 */
	public int minVersion;
	
	/**
	 * The maximum version
	 */
	public int maxVersion;
	
	/**
	 * Name.
	 */
	public String title;
	
	/**
	 * Description.
	 */
	public String summary;

	/**
	 * The tags. List of flags associated to the clue
	 */
	public String[] tags;
	
	/**
	 * URL
	 */
	protected String url;
	
	/**
	 * Level of additional information available; 0 by default.
	 */
	protected int level;
	
	/**
	 * Apps installed that have the Clue
	 */
	public AppClueInfo[] apps;
	
	/**
	 * All other fields start at their Java defaults: null references and zero versions.
	 */
	public ClueDetails()
	{
		// Default level is 0, meaning no additional information.
		level = 0;
	}
}
