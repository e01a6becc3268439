/*
 * Stand-in for the host platform's common cache factory: one in-memory temp file cache and one
 * in-memory hash-style sessionless cache (keys expire after the timeout of their latest put).
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.tempfile.SplitRedisTempFileCache;

public class CommonCacheFactory {
    private final TempFileCache tempFileCache = new SplitRedisTempFileCache();
    private final DistributeSessionlessCache sessionlessCache = new HashCache();

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * Region and policy are ignored in this stub, so every caller shares one in-memory map, while
     * the platform's distributed cache keeps each region's keys apart.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return sessionlessCache;
    }

    private static class HashCache implements DistributeSessionlessCache {
        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        public void put(String key, String field, String value, int timeout, TimeUnit unit) {
            entries.compute(key, (k, e) -> {
                Entry entry = e == null || e.expired() ? new Entry() : e;
                entry.fields.put(field, value);
                entry.expireAt = System.currentTimeMillis() + unit.toMillis(timeout);
                return entry;
            });
        }

        public void remove(String key) {
            entries.remove(key);
        }

        public Map<String, String> getAll(String key) {
            Entry entry = entries.get(key);
            if (entry == null || entry.expired()) {
                return new HashMap<>();
            }
            return new HashMap<>(entry.fields);
        }
    }

    private static class Entry {
        final Map<String, String> fields = new ConcurrentHashMap<>();
        volatile long expireAt;

        boolean expired() {
            return System.currentTimeMillis() > expireAt;
        }
    }
}
