/* Stand-in for the host platform's distributed cache HA policy; the in-memory stand-in has no replicas, so the flags change nothing. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean highAvailable, boolean syncWrite) {
    }
}
