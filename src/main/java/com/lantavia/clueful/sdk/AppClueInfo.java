package com.lantavia.clueful.sdk;

import android.graphics.drawable.Drawable;

/*
 * Struct with installed apps and their respective clue information
 */
public final class AppClueInfo
{
	/**
	 * Package of application
	 */
	public String packageName;
	
	/**
	 * Version ( version name of application)
	 */
	public String version;
	
	/**
	 * Name of clue found within application
	 */
	public String clueName;
	
	/**
	 * Count of clues the app has 
	 */
	public int count;
	
	/**
	 * Description of clue found within application
	 */
	public String description;
	
	/**
	 * Application label. Not copied by the copy constructor, so copies have a null label.
	 */
	public String label;
	
	/**
	 * Icon of application
	 */
	public Drawable icon;
	
	/**
	 * Clue status
	 */
	public int status;
	
	/**
	 * Clue score
	 */
	public int score;
	
	/*
	 * Default Constructor
	 */
	public AppClueInfo()
	{
		// -1 marks a status not yet set.
		status = -1;
	}
	
	/*
	 * Copy Constructor
	 */
	public AppClueInfo(AppClueInfo other)
	{
		// Field copy; icon is shared with the source, not duplicated.
		packageName = other.packageName;
		version = other.version;
		clueName = other.clueName;
		count = other.count;
		description = other.description;
		icon = other.icon;
		status = other.status;
		score = other.score;
	}
}
