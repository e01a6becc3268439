/* Stand-in for the host platform's log factory: the logs forward to slf4j. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Slf4jLog(LoggerFactory.getLogger(type));
    }

    private static class Slf4jLog implements Log {
        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String format, Object... args) {
            logger.info(format, args);
        }

        public void warn(String msg) {
            logger.warn(msg);
        }

        public void error(Throwable t) {
            logger.error(String.valueOf(t.getMessage()), t);
        }

        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }
    }
}
