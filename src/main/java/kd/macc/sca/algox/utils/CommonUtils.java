/*
 * Gives the database route named cal that direct SQL runs on.
 */
package kd.macc.sca.algox.utils;

import kd.bos.db.DBRoute;

public class CommonUtils {

    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }
}
