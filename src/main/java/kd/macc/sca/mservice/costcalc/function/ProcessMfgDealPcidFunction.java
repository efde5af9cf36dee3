/*
 * Matches each row to a process line of its cost object and writes that line's process entry and
 * cost center back into the row, stopping the calculation when no line matches.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * 制造费用行匹配工序行信息
 */
public class ProcessMfgDealPcidFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	// 存放每个核算对象的工序结构  <核算对象，工序行信息列表>
	private Map<Long,List<ProcessStructInfo>> cbProcessinfo = null;
	
	public ProcessMfgDealPcidFunction(Map<Long,List<ProcessStructInfo>> cbProcessinfo) {
		this.cbProcessinfo = cbProcessinfo;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
		Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
		Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));
		// Requires maincostobject and billno fields in the input layout besides the key fields.
		Long maincostobject = row.getLong(sourceRowMeta.getFieldIndex("maincostobject"));
		
		// A non-empty maincostobject replaces the row's cost object, so the lookup and the
		// returned row use the main cost object.
		if(!CadEmptyUtils.isEmpty(maincostobject)) {
			costobject = maincostobject;
			row.set(sourceRowMeta.getFieldIndex("costobject"), costobject);
		}
		
		ProcessStructInfo curInfo = ProcessCalcHelper.matchProcessInfo(costobject, costcenter, processentryid, this.cbProcessinfo,true);
		
		if(curInfo == null) {
			// The message names the row's billno.
			throw new KDBizException(String.format(ResManager.loadKDString("工序未吸收“%s”未找到工序行信息。", "ProcessMfgDealPcidFunction_1", "macc-sca-mservice", new Object[0]),row.getString(sourceRowMeta.getFieldIndex("billno"))));
		}
		
		// 补充工序行信息
		row.set(sourceRowMeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
		row.set(sourceRowMeta.getFieldIndex("costcenter"), curInfo.getCostcenterId());
		// The input row itself is returned, which is why the result layout is the source layout.
		return row;
	}
	
}
