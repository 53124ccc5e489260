package com.lantavia.clueful.sdk;

import android.graphics.drawable.Drawable;

/*
 * Struct with one clue: its texts, category, matching permission, weight and icon
 */
public final class AppClueInfo
{
	/**
	 * Short text of the clue
	 */
	public String shortTitle;
	
	/**
	 * Long text of the clue; its %placeholders are filled from params
	 */
	public String longTitle;
	
	/**
	 * Category of the clue
	 */
	public String category;
	
	/**
	 * Bit mask of the categories the clue belongs to
	 */
	public int categoryMask;
	
	/**
	 * Permission names an app is matched on when the server does not know it
	 */
	public String permission;
	
	/**
	 * The server's PARAMS for the clue in one app. Not copied by the copy constructor, so copies
	 * have null params.
	 */
	public String params;
	
	/**
	 * Icon of the clue
	 */
	public Drawable icon;
	
	/**
	 * Clue weight; the higher it is, the higher the risk
	 */
	public int weight;
	
	/**
	 * Clue id
	 */
	public int id;
	
	/*
	 * Default Constructor
	 */
	public AppClueInfo()
	{
		// -1 marks a weight not yet set.
		weight = -1;
	}
	
	/*
	 * Copy Constructor
	 */
	public AppClueInfo(AppClueInfo other)
	{
		// Field copy; icon is shared with the source, not duplicated.
		shortTitle = other.shortTitle;
		longTitle = other.longTitle;
		category = other.category;
		categoryMask = other.categoryMask;
		permission = other.permission;
		icon = other.icon;
		weight = other.weight;
		id = other.id;
	}
}
