// Stand-in of the host platform: a named, typed SQL parameter; only its value is bound.
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
