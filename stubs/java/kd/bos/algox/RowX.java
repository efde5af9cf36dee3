// Stand-in of the host platform: a positional algox row. Equality is identity.
package kd.bos.algox;

import kd.bos.algo.Row;

public class RowX extends Row {
    public RowX(int fieldCount) {
        super(new Object[fieldCount], null);
    }

    RowX(Object[] values) {
        super(values, null);
    }

    /** Stores any value, whatever the declared field type. */
    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
