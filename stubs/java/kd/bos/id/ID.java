// Stand-in of the host platform: ids from one database sequence starting at 1000000000.
package kd.bos.id;

import java.util.Collections;
import kd.bos.dataentity.entity.Orm;

public class ID {
    public static long genLongId() {
        return ((Number) Orm.rows("SELECT NEXT VALUE FOR kd_id", Collections.emptyList()).get(0)[0]).longValue();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
