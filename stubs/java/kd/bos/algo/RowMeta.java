// Stand-in of the host platform: the ordered columns of a DataSet or DataSetX.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName(), i);
        }
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** -1 when absent, unless failIfAbsent. */
    public int getFieldIndex(String name, boolean failIfAbsent) {
        Integer i = index.get(name);
        if (i == null && failIfAbsent) {
            throw new IllegalArgumentException("No field " + name + " in " + String.join(",", getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String getFieldAlias(int index) {
        return fields[index].getName();
    }
}
