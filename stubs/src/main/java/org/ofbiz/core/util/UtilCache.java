// Stand-in for the issue tracker host: a bounded cache whose entries expire.
package org.ofbiz.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize entries (the least recently used goes first), each for expireTime ms.
 */
public class UtilCache {

    private final String cacheName;
    private final long expireTime;
    private final LinkedHashMap<Object, Object[]> entries;

    public UtilCache(String cacheName, final long maxSize, long expireTime) {
        this.cacheName = cacheName;
        this.expireTime = expireTime;
        this.entries = new LinkedHashMap<Object, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object[]> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * The cached value; null on a miss or when it expired.
     */
    public synchronized Object get(Object key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (expireTime > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized Object put(Object key, Object value) {
        Object[] previous = entries.put(key, new Object[] {value, System.currentTimeMillis() + expireTime});
        return previous == null ? null : previous[0];
    }

    public synchronized Object remove(Object key) {
        Object[] previous = entries.remove(key);
        return previous == null ? null : previous[0];
    }

    @Override
    public String toString() {
        return cacheName;
    }
}
