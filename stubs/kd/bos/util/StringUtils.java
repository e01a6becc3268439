/* Stand-in for the host platform's string helpers (kd.bos.util). */
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
