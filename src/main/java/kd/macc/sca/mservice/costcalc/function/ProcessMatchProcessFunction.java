/*
 * Fills in the cost center and process entry of every row in a group from the matching process
 * line of its cost object and passes the rows on otherwise unchanged; a group with no matching
 * line fails the calculation.
 */
package kd.macc.sca.mservice.costcalc.function;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.sca.common.costcalc.ProcessStructInfo;

/**
 * 工序匹配工序信息
 */
public class ProcessMatchProcessFunction extends GroupReduceFunction {

	// 存放每个核算对象的工序结构  <核算对象，工序行信息列表>
	private Map<Long,List<ProcessStructInfo>> cbProcessinfo = null;
	
	public ProcessMatchProcessFunction(Map<Long,List<ProcessStructInfo>> cbProcessinfo) {
		this.cbProcessinfo = cbProcessinfo;
	}
	
	@Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
		ProcessStructInfo curInfo = null;
		
		/*处理本核算对象的各个行*/
		for(RowX row : iterable) {
			Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
			Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));
			
			// The line is looked up once, from the first row's cost object, cost center and
			// process entry, and reused for every later row of the group.
			if(curInfo == null) {
				curInfo = ProcessCalcHelper.matchProcessInfo(costobject, costcenter, processentryid, this.cbProcessinfo,true);
			}
			
			// The message names the cost object of the row being handled.
			if(curInfo == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("成本核算对象%s上期成本计算结果未找到工序行信息。", "ProcessMatchProcessFunction_1", "macc-sca-mservice", new Object[0]),costobject));
			}
			
			// 补充工序行信息
			row.set(sourceRowMeta.getFieldIndex("costcenter"), curInfo.getCostcenterId());
			row.set(sourceRowMeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
			collector.collect(row);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}
}
