/*
 * Unions two distributed data sets after aligning the columns of the second to those of the first.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;

public class DataSetXHelper {

    /**
     * Union of two data sets whose columns may differ: the columns of a that b lacks are added to b
     * as BigDecimal zero, b is put in a's column order (columns only b has are dropped), then a and
     * b are unioned.
     */
    public static DataSetX unionIfRowDiff(DataSetX a, DataSetX b) {
        String[] aFields = a.getRowMeta().getFieldNames();
        List<String> bFields = Arrays.asList(b.getRowMeta().getFieldNames());
        List<Field> missing = new ArrayList<>();
        for (String field : aFields) {
            if (!bFields.contains(field)) {
                // Missing columns are always typed BigDecimal, whatever their type in a.
                missing.add(new Field(field, DataType.BigDecimalType));
            }
        }
        if (!missing.isEmpty()) {
            Object[] zeros = new Object[missing.size()];
            Arrays.fill(zeros, BigDecimal.ZERO);
            b = b.addFields(missing.toArray(new Field[0]), zeros);
        }
        // Example: a has id, amt, qty and b has id, amt, note. b gains qty = 0, the select keeps
        // id, amt, qty, and note is dropped.
        return a.union(b.select(aFields));
    }
}
