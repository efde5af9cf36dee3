/*
 * Normalizes the fact-related fields of each row in an algox map step, keeping the input row
 * structure. It splits a combined fact bill number into a bill number and an entry number when no
 * entry number is present. It also fills an empty cost object and main cost object from the fact
 * columns.
 */
package kd.macc.sca.mservice.costcalc.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class ProcessCalcDiffMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {//输入行结构与输出一致
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(final RowX row) {
        Long costobject = row.getLong(this.sourceRowMeta.getFieldIndex("costobject"));
        String billno = row.getString(this.sourceRowMeta.getFieldIndex("factbillno"));
        String factentryno = row.getString(this.sourceRowMeta.getFieldIndex("factentryno"));
        // The split through ProcessCalcHelper.getFactBillNos is applied only when the entry number
        // is empty and the second part has at most 5 characters; otherwise both fields stay as
        // they are.
        if (!StringUtils.isEmpty(billno) && StringUtils.isEmpty(factentryno)) {
            String[] arr = ProcessCalcHelper.getFactBillNos(billno);
            if(arr[1].length()<=5){
                row.set(this.sourceRowMeta.getFieldIndex("factbillno"), arr[0]);
                row.set(this.sourceRowMeta.getFieldIndex("factentryno"), arr[1]);
            }
        }
        // An empty cost object is filled from factcostobject. The main cost object then comes from
        // factmaincostobject, or from factcostobject when that is empty. Rows whose cost object is
        // already set keep both values unchanged.
        if (CadEmptyUtils.isEmpty(costobject)) {
            row.set(this.sourceRowMeta.getFieldIndex("costobject"), row.getLong(this.sourceRowMeta.getFieldIndex("factcostobject")));
            
            Long factmaincostobject = row.getLong(this.sourceRowMeta.getFieldIndex("factmaincostobject"));
            if(!CadEmptyUtils.isEmpty(factmaincostobject)) {
                row.set(this.sourceRowMeta.getFieldIndex("maincostobject"), row.getLong(this.sourceRowMeta.getFieldIndex("factmaincostobject")));
            } else {
                row.set(this.sourceRowMeta.getFieldIndex("maincostobject"), row.getLong(this.sourceRowMeta.getFieldIndex("factcostobject")));
            }
            
        }
        return row;
    }
}
