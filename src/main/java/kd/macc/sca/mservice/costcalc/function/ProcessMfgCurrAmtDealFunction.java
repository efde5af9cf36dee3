/*
 * Maps each input row to a new row in the layout given to the constructor, copying the cost object
 * keys and elements and setting the current amount to total amount minus absorbed amount with a
 * zero start amount.
 */
package kd.macc.sca.mservice.costcalc.function;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 计算本期金额 = 总金额 - 吸收金额
 */
public class ProcessMfgCurrAmtDealFunction extends MapFunction {
	private static final long serialVersionUID = 1L;
	private RowMeta resultRowMeta = null;
	
	/**
	 * The given fields must include every field set in map.
	 */
	public ProcessMfgCurrAmtDealFunction(Field[] fields) {
		this.resultRowMeta = new RowMeta(fields);
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return this.resultRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		RowX newRow = new RowX(this.resultRowMeta.getFieldCount());
		// The row's own cost object is written as its main cost object too.
		newRow.set(resultRowMeta.getFieldIndex("maincostobject"), row.getLong(sourceRowMeta.getFieldIndex("costobject")));
		newRow.set(resultRowMeta.getFieldIndex("costobject"), row.getLong(sourceRowMeta.getFieldIndex("costobject")));
		newRow.set(resultRowMeta.getFieldIndex("costcenter"), row.getLong(sourceRowMeta.getFieldIndex("costcenter")));
		newRow.set(resultRowMeta.getFieldIndex("processentryid"), row.getLong(sourceRowMeta.getFieldIndex("processentryid")));
		newRow.set(resultRowMeta.getFieldIndex("element"), row.getLong(sourceRowMeta.getFieldIndex("element")));
		newRow.set(resultRowMeta.getFieldIndex("subelement"), row.getLong(sourceRowMeta.getFieldIndex("subelement")));
		
		BigDecimal totalamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "totalamt");
		BigDecimal absourbamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "absourbamt");
		
		// For example totalamt 1000 and absourbamt 300 give curramt 700.
		BigDecimal currAmt = totalamt.subtract(absourbamt);
		newRow.set(resultRowMeta.getFieldIndex("curramt"), currAmt);
		
		// The start amount is always zero in this output.
		newRow.set(resultRowMeta.getFieldIndex("startamt"), ZERO);
		
		return newRow;
	}

}
