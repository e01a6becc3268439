/*
 * Reads tenant-scoped settings from JVM system properties: "<key>.<tenant>" first, then "<key>".
 */
package kd.bos.gptas.utils;

import kd.bos.context.RequestContext;

public class SystemPropertyUtils {
    /**
     * The tenant-specific key wins: for key "a.b" and tenant "t1", "a.b.t1" is read first and
     * "a.b" only if it is unset.
     */
    public static String getProptyByTenant(String key, String tenantId) {
        String value = System.getProperty(key + "." + tenantId);
        return value != null ? value : System.getProperty(key);
    }

    public static String getPropertyByTenant(String key) {
        return getProptyByTenant(key, RequestContext.get().getTenantId());
    }

    /**
     * The tenant id comes before the key. A missing value or one that does not parse gives the
     * default, and surrounding blanks are trimmed, so " 12 " gives 12.
     */
    public static int getInteger(String tenantId, String key, int defaultValue) {
        String value = getProptyByTenant(key, tenantId);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
