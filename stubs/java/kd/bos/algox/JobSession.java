// Stand-in of the host platform: an algox job; commit runs every registered output in this process.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

public class JobSession {
    /** Output id (or the IgnoreOutput itself) to its node, in registration order. */
    final Map<Object, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<Object, DataSet> results = new HashMap<>();

    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(this, input.getRowMeta(), () -> DataSetX.rowsOf(input.getDataSet()));
    }

    public DataSetX fromInput(DataSetInput input) {
        DataSet ds = input.getDataSet();
        return new DataSetX(this, ds.getRowMeta(), () -> DataSetX.rowsOf(ds));
    }

    /** Each node runs at most once; an exception of a function aborts the run. The timeout is not enforced. */
    public void commit(int timeout, TimeUnit unit) {
        for (Map.Entry<Object, DataSetX> e : outputs.entrySet()) {
            DataSetX x = e.getValue();
            results.put(e.getKey(), Algo.create("algox").createDataSet(x.rows().iterator(), x.getRowMeta()));
        }
    }

    public DataSet readDataSet(String outputId) {
        return results.get(outputId).copy();
    }
}
