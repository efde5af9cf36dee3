// Stand-in of the host platform: factory of in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** Keeps the rows in their input order; each array is copied. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next().clone());
        }
        return new DataSet(meta, list);
    }
}
