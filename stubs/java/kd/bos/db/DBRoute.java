// Stand-in of the host platform: a database route; every route is the one stand-in database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String key) {
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }
}
