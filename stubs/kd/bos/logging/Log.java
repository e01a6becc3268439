/* Stand-in for the host platform's logger interface. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
