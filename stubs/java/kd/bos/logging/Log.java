// Stand-in of the host platform: a logger with {} placeholders (a trailing unused Throwable is logged as the error).
package kd.bos.logging;

import java.util.logging.Level;

public interface Log {
    void log(Level level, String msg, Object... args);

    default void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    default void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    default void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    default void error(Throwable e) {
        log(Level.SEVERE, String.valueOf(e), e);
    }
}
