// Stand-in of the host platform: a sharding hint condition; the stand-in database is not sharded.
package kd.bos.xdb.hint;

public class HintCondition {
    public HintCondition(String column, String op, Object value) {
    }
}
