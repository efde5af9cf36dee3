/*
 * Keeps no state: each call turns its arguments into a single info-level log entry.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business metrics are written to the log.
 */
public class MaccBizMetricsServiceHelper {

    private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

    public static void record(String appNum, String entityNumber, String metricKey, Date time,
            Map<String, String> labels, long elapsedMillis) {
        // Placeholders are filled in argument order; labels print through the map's toString, so
        // an empty map shows as {}.
        logger.info("metrics app={}, entity={}, key={}, time={}, labels={}, elapsed={}ms", appNum, entityNumber,
                metricKey, time, labels, elapsedMillis);
    }
}
