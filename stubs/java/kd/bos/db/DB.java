// Stand-in of the host platform: runs SQL on the one stand-in database (H2; JDBC URL from system property kd.db.url,
// default jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1). Tables are made from the entity metadata when it is first used.
package kd.bos.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kd.bos.dataentity.entity.Orm;

public class DB {
    public static void execute(DBRoute route, String sql, Object... params) {
        Orm.exec(sql, params == null ? Collections.emptyList() : Arrays.asList(params));
    }

    /** One statement per row; a row may be an array of SqlParameter. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        Orm.batch(sql, rows);
    }

    /** For a host: runs a file of SQL statements (e.g. data to load). */
    public static void runScript(String file) {
        Orm.exec("RUNSCRIPT FROM ?", Collections.singletonList(file));
    }
}
