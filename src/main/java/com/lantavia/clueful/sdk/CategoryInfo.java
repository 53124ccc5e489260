/*
 * Plain holder for one category parsed from a server response.
 */
package com.lantavia.clueful.sdk;

/*
 * Struct with category data
 */
public final class CategoryInfo
{
	/**
	 * Read from the _id and RANK keys.
	 */
	public int id, rank;
	public String singularName, pluralName;
	public String singularDescription, pluralDescription;
}
