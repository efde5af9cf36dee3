/*
 * Writes the process cost result entries of one group of rows into t_sca_calcrtpcentry and emits
 * no rows. reduce turns each row with a non-zero quantity or amount into one insert parameter
 * array. It also sums the amounts of datatype "2" rows per cost object and process entry. It then
 * adds datatype "5" balance rows for each process line of the main cost object, including other
 * cost objects listed on that line, carrying those sums. All arrays of a group go to the database
 * in one batch.
 */
package kd.macc.sca.mservice.costcalc.function;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * 工序成本计算结果保存
 */
public class ProcessCalcSaveFunction extends GroupReduceFunction{

	private static final long serialVersionUID = 1L;
	/**
	 * Thirty-six placeholders; every parameter array built in reduce must list its values in this
	 * column order, and addTotalAmt relies on the ten amount columns being the odd positions 17
	 * through 35.
	 */
	private static final String INSERT_SQL1 = "insert into t_sca_calcrtpcentry(fid,fentryid,fpcdatatype,fpcrelacostobjectid,fpccostcenterid,fpcprocessentryid" + 
			",fpcdifftype,fpcelementid,fpcsubelementid,fpcresourceid,fpccostlevel,fpccalcbasis,fpcmaterialid,fpcauxptyid,fpcmatversionid,fpckeycolid" + 
			",fpcstartqty,fpcstartamt,fpccurrqty,fpccurramt,fpccarryqty,fpccarryamt,fpccomqty,fpccomamt,fpcstockqty,fpcstockamt,fpcendstdqty,fpcendstdamt" + 
			",fpcendqty,fpcendamt,fpcdiffqty,fpcdiffamt,fpcstockdiffqty,fpcstockdiffamt,fpcsumqty,fpcsumamt)" + 
			" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	// 存放每个核算对象的工序结构  <核算对象，工序行信息列表>
	private Map<Long,List<ProcessStructInfo>> cbProcessinfo = null;
	
	// 各核算对象计算结果主表id map
	private Map<Long, Long> cbCalcresultIdMap = null;
	
	// 核算参数信息
	private ProcessInCalcParam processCalcParam = null;
	
	// 参与运算的数量金额列
	private static final String[] qtyamtFields = new String[] {"startqty","startamt","currqty","curramt","carryqty","carryamt","comqty","comamt","stockqty","stockamt",
			"endstdqty","endstdamt","endqty","endamt","diffqty","diffamt","stockdiffqty","stockdiffamt","sumqty","sumamt"};
	
	public ProcessCalcSaveFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo,Map<Long, Long> cbCalcresultIdMap,ProcessInCalcParam processCalcParam) {
		this.cbProcessinfo = cbProcessinfo;
		this.cbCalcresultIdMap = cbCalcresultIdMap;
		this.processCalcParam = processCalcParam;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		// The output layout is the input layout, though reduce collects no rows.
		return this.sourceRowMeta;
	}

	/**
	 * Reads maincostobject only until a result id is found, so the whole group is written under
	 * that cost object's result id and process lines.
	 */
	@Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<Object[]> paramList = new ArrayList<>(10);
		Long resultId = 0L;
		Long maincostobject = 0L;
		
		// Datatype "2" amount totals keyed "costobject@processentryid", each array holding
		// startamt, curramt, carryamt, comamt, stockamt, endstdamt, endamt, diffamt, stockdiffamt
		// and sumamt in that order.
		Map<String,BigDecimal[]> cbTotalAmtMap = new HashMap<>(10);
		
		/*处理本核算对象的各个工序行*/
		for(RowX row : iterable) {
			if(CadEmptyUtils.isEmpty(resultId)) {
				maincostobject = row.getLong(sourceRowMeta.getFieldIndex("maincostobject"));
				resultId = this.cbCalcresultIdMap.get(maincostobject);
			}
			
			// 过滤全是0的行
			if(isAllZero(row)) {
				// A row whose twenty quantity and amount fields are all zero or null adds neither
				// an entry nor anything to the totals.
				continue;
			}
			
			Long costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
			String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
			
			// fid is the group's result id and fentryid a new id; the stored sum quantity and
			// amount add the current values to the row's own sumqty and sumamt, e.g. currqty 5
			// plus sumqty 20 stores 25.
			Object[] objArr = new Object[] {resultId,ID.genLongId(),
					row.getString(sourceRowMeta.getFieldIndex("datatype")),
					row.getLong(sourceRowMeta.getFieldIndex("costobject")),
					row.getLong(sourceRowMeta.getFieldIndex("costcenter")),
					row.getLong(sourceRowMeta.getFieldIndex("processentryid")),
					row.getString(sourceRowMeta.getFieldIndex("difftype")),
					row.getLong(sourceRowMeta.getFieldIndex("element")),
					row.getLong(sourceRowMeta.getFieldIndex("subelement")),
					row.getLong(sourceRowMeta.getFieldIndex("resource")),
					row.getString(sourceRowMeta.getFieldIndex("costlevel")),
					row.getString(sourceRowMeta.getFieldIndex("calcbasis")),
					ProcessCalcHelper.getLongVal(row,sourceRowMeta, "material"),
					ProcessCalcHelper.getLongVal(row,sourceRowMeta, "auxpty"),
					ProcessCalcHelper.getLongVal(row,sourceRowMeta, "matversion"),
					ProcessCalcHelper.getLongVal(row,sourceRowMeta, "keycolid"),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("startqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("startamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("currqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("curramt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("carryqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("carryamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("comqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("comamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("stockqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("stockamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("endstdqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("endstdamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("endqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("endamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("diffqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("diffamt")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("stockdiffqty")),
					row.getBigDecimal(sourceRowMeta.getFieldIndex("stockdiffamt")),
					ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "currqty").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "sumqty")),
					ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "curramt").add(ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "sumamt")),
			};
			paramList.add(objArr);
			
			// Only datatype "2" rows feed the totals; rows of cost object 101 on process entry 7
			// accumulate under "101@7".
			if("2".equals(datatype)) {
				BigDecimal[] cbAmountArr = cbTotalAmtMap.computeIfAbsent(String.format("%s@%s",costobjectId,processentryid), t -> {
					return new BigDecimal[] {ZERO,ZERO,ZERO,ZERO,ZERO,ZERO,ZERO,ZERO,ZERO,ZERO};
				});
				addTotalAmt(cbAmountArr,objArr);
			}
		}
		
		/*处理补充本核算对象的结存行*/
		List<ProcessStructInfo> prossInfos = this.cbProcessinfo.get(maincostobject);
		// Adds the balance rows of datatype "5", with blank element, resource and material
		// columns, whose amounts come from the totals above.
		if(!prossInfos.isEmpty()) {
			for(ProcessStructInfo info:prossInfos) {
				boolean isContainIn = false;
				if(!info.getCostobjectQty().isEmpty()) {
					for(Entry<Long, BigDecimal[]> entry : info.getCostobjectQty().entrySet()) {
						isContainIn = true;
						// 跳过本核算对象
						if(entry.getKey().equals(maincostobject)) {
							// The main cost object gets its own row after this loop.
							continue;
						}
						
						String key = String.format("%s@%s",entry.getKey(),info.getProcessentryid());
						// A cost object with no datatype "2" rows on this process has no totals,
						// so getCbAmountArr gives zero amounts.
						BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);
						
						// For another cost object the first quantity of its map value fills
						// comqty, the second fills both stockqty and stockdiffqty, and the other
						// quantities except sumqty are zero.
						Object[] objArr = new Object[] {resultId,ID.genLongId(),"5",entry.getKey(),info.getCostcenterId(),info.getProcessentryid(),
								"",0L,0L,0L,"","",0L,0L,0L,0L,
								ZERO,getCbAmountArr(cbAmountArr,0),ZERO,getCbAmountArr(cbAmountArr,1),
								ZERO,getCbAmountArr(cbAmountArr,2),entry.getValue()[0],getCbAmountArr(cbAmountArr,3),
								entry.getValue()[1],getCbAmountArr(cbAmountArr,4),ZERO,getCbAmountArr(cbAmountArr,5),
								ZERO,getCbAmountArr(cbAmountArr,6),ZERO,getCbAmountArr(cbAmountArr,7),
								entry.getValue()[1],getCbAmountArr(cbAmountArr,8),info.getSumqty(),getCbAmountArr(cbAmountArr,9),
						};
						paramList.add(objArr);
					}
				}
				
				String key = String.format("%s@%s",maincostobject,info.getProcessentryid());
				BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);
				
				// Quantities come from the process line itself; endstdqty and endqty both take
				// getEndqty for the calculation's finish flag, and stockdiffqty repeats factQty.
				Object[] objArr = new Object[] {resultId,ID.genLongId(),"5",maincostobject,info.getCostcenterId(),info.getProcessentryid(),
						"",0L,0L,0L,"","",0L,0L,0L,0L,
						info.getStartqty(),getCbAmountArr(cbAmountArr,0),info.getCurrQty(),getCbAmountArr(cbAmountArr,1),
						ZERO,getCbAmountArr(cbAmountArr,2),info.getQualifyqty(),getCbAmountArr(cbAmountArr,3),
						info.getFactQty(),getCbAmountArr(cbAmountArr,4),info.getEndqty(this.processCalcParam.isFinishCalc()),getCbAmountArr(cbAmountArr,5)
						,info.getEndqty(this.processCalcParam.isFinishCalc()),getCbAmountArr(cbAmountArr,6)
						,ZERO,getCbAmountArr(cbAmountArr,7),info.getFactQty(),getCbAmountArr(cbAmountArr,8),info.getSumqty(),getCbAmountArr(cbAmountArr,9),
				};
				paramList.add(objArr);
			}
		}
		
		// One batch per group, scoped by the calculation's org and period.
		ProcessCalcHelper.executeBatch(INSERT_SQL1, paramList, this.processCalcParam.getOrgId(), this.processCalcParam.getPeriodId());
	}
	
	/**
	 * Returns the total at index, or zero when the key had no datatype "2" rows.
	 */
	private BigDecimal getCbAmountArr(BigDecimal[] cbAmountArr,int index) {
		if(cbAmountArr == null) {
			return ZERO;
		}
		return cbAmountArr[index];
	}
	
	private void addTotalAmt(BigDecimal[] cbAmountArr,Object[] paramArr) {
		// With 36 parameters i starts at 17 (startamt) and steps by two to 35 (sumamt), so j runs
		// 0 to 9 over the ten amount slots; null amounts add zero.
		for(int i = paramArr.length - 19,j = 0;i<paramArr.length;i=i+2,j++) {
			cbAmountArr[j] = cbAmountArr[j].add(BigDecimalUtils.getBigDecimalOrZero((BigDecimal) paramArr[i]));
		}
	}
	
	/**
	 * 所有参与运算的数量金额字段值均为0
	 */
	private boolean isAllZero(RowX row) {
		// Null counts as zero, and compareTo treats 0.00 as zero as well.
		for(String field : qtyamtFields) {
			BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
			if(null != val && val.compareTo(BigDecimal.ZERO)!= 0) {
				return false;
			}
		}
		return true;
	}
}
