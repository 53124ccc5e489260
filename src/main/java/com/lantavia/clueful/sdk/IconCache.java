package com.lantavia.clueful.sdk;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * Size-bounded cache of app icons; each entry is weighed by the size of its bitmap.
 */
final class IconCache extends LruCache {

    final AppListManager owner;

    IconCache(AppListManager owner, int cacheSize) {
    	super(cacheSize);
    	this.owner = owner;
    }

	/**
	 * Weight is the bitmap's byte size; entries that are not bitmaps weigh 0 and do not count
	 * toward the limit.
	 */
	@Override
	protected final int sizeOf(Object key, Object value) {
    	CacheEntry item = (CacheEntry) value;
		int ret = 0;
    	if (item.icon != null && item.icon instanceof BitmapDrawable) {
    		Bitmap bmap = ((BitmapDrawable) item.icon).getBitmap();
    		if (bmap != null) {
        		ret = bmap.getRowBytes() * bmap.getHeight();
    		}
    	}
		return ret;
	}
}
