// Stand-in of the host platform: one row of a DataSet; getters convert between number, string and date values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    protected Object[] values;
    private final RowMeta meta;

    protected Row(Object[] values, RowMeta meta) {
        this.values = values;
        this.meta = meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        Object v = values[index];
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public String getString(int index) {
        Object v = values[index];
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Integer getInteger(int index) {
        Long v = getLong(index);
        return v == null ? null : v.intValue();
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }

    public Long getLong(String name) {
        return getLong(meta.getFieldIndex(name));
    }

    public String getString(String name) {
        return getString(meta.getFieldIndex(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(meta.getFieldIndex(name));
    }

    public Integer getInteger(String name) {
        return getInteger(meta.getFieldIndex(name));
    }

    public Date getDate(String name) {
        return getDate(meta.getFieldIndex(name));
    }
}
