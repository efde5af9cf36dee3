// Stand-in of the host platform: one row in, one row out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    /** The input's RowMeta, set when the function is attached. */
    protected RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}
