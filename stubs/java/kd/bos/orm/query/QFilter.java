// Stand-in of the host platform: a filter "field op value" (field: a dotted path) and-ed with further filters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    public static final String equals = "=";
    public static final String in = "in";
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    /** cp: =, !=, <>, >, <, >=, <=, in, not in (in/not in take a Collection, an array or one value). */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A plain SQL condition such as "1=1" (match all). */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, null, params);
    }

    /** And-s a condition into this filter and returns it. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** The operator; null for a plain SQL condition from of(). */
    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(cp == null ? property : property + " " + cp + " " + value);
        nests.forEach(n -> sb.append(" AND (").append(n).append(')'));
        return sb.toString();
    }
}
