/* Stand-in for the host platform's id generator: unique, increasing ids within the JVM. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long now = System.currentTimeMillis() << 12;
        return LAST.updateAndGet(prev -> Math.max(prev + 1, now));
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
