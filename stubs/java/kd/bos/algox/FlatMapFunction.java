// Stand-in of the host platform: one row in, any number of rows out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    /** The input's RowMeta, set when the function is attached. */
    protected RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract void flatMap(RowX row, Collector collector);
}
