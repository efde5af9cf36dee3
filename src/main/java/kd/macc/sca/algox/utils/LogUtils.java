/*
 * Puts the run key in brackets before the message, e.g. [k1] started.
 */
package kd.macc.sca.algox.utils;

import kd.bos.logging.Log;

public class LogUtils {

    /** Logs the message at info level, prefixed with the run's unique key. */
    public static void logInfo(String logUniqueKey, Log logger, String message) {
        logger.info("[{}] {}", logUniqueKey, message);
    }
}
