/*
 * Holds one cached icon and its last access time, which icon trimming checks.
 */
package com.lantavia.clueful.sdk;

import android.graphics.drawable.Drawable;

final class CacheEntry {

    CacheEntry(AppListManager owner) {
    	this.owner = owner;
    }
    
    final AppListManager owner;

    public Drawable icon;
    public long lastAccessTime;
}
