/* Stand-in for the host platform's hash-style distributed cache. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    void put(String key, String field, String value, int timeout, TimeUnit unit);

    void remove(String key);

    /** All fields of the key; empty when absent or expired. */
    Map<String, String> getAll(String key);
}
