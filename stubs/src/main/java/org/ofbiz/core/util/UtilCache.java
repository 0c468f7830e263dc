// Stand-in for the issue tracker host: a bounded cache whose entries expire.
package org.ofbiz.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize entries (the least recently used goes first), each for expireTime ms.
 */
public class UtilCache {

    private final long expireTime;
    private final LinkedHashMap<Object, Object[]> entries;

    public UtilCache(String cacheName, final long maxSize, long expireTime) {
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
        if (System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(Object key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + expireTime});
    }

    public synchronized void remove(Object key) {
        entries.remove(key);
    }
}
