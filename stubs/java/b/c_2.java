// Stand-in for the obfuscated LRU cache class b.c_2: a size-bounded, least-recently-used cache.
// Each value weighs c(value) (1 by default); the least recently used entries are dropped while
// the total weight exceeds the maximum. All methods are synchronized.
package b;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class c_2 {

	private final int maxSize;
	private int size;

	/** Access-ordered, so iteration starts with the least recently used entry. */
	private final LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);

	public c_2(int maxSize) {
		if (maxSize <= 0) throw new IllegalArgumentException("maxSize <= 0");
		this.maxSize = maxSize;
	}

	/** Get; a hit makes the entry the most recently used. */
	public final synchronized Object a(Object key) {
		return map.get(key);
	}

	/** Put; returns the value it replaced, or null. */
	public final synchronized Object a(Object key, Object value) {
		if (key == null || value == null) throw new NullPointerException("key == null || value == null");
		Object previous = map.put(key, value);
		size += c(value);
		if (previous != null) size -= c(previous);
		Iterator iter = map.values().iterator();
		while (size > maxSize && iter.hasNext()) {
			Object eldest = iter.next();
			iter.remove();
			size -= c(eldest);
		}
		return previous;
	}

	/** Remove; returns the removed value, or null. */
	public final synchronized Object b(Object key) {
		Object previous = map.remove(key);
		if (previous != null) size -= c(previous);
		return previous;
	}

	/** A copy of the entries, least recently used first. */
	public final synchronized Map a() {
		return new LinkedHashMap(map);
	}

	/** The weight of one value. */
	protected int c(Object value) {
		return 1;
	}
}
