package com.lantavia.clueful.sdk;

/**
 * One clue record of the server, as kept in the CLUESINFO table: _id, SHORT, LONG, CATEGORY,
 * CAT_MASK, PERM, WEIGHT, ICON and VERSION.
 */
final class ServerAppRecord {
	/**
	 * The fields follow the CLUESINFO columns in order, with id taken from _id.
	 */
	public int    id;
	public String shortTitle;
	public String longTitle;
	public String category;
	public int    catMask;
	public String perm;
	public int    weight;
	public String icon;
	public int    version;
}
