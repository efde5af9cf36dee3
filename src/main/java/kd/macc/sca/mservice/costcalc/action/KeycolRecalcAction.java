/*
 * Finds cost objects whose key attribute values no longer match their linked calculation key
 * record, and hands them to CalcKeycolHelper for recalculation. The ids from the input args are
 * extended with every object whose main product object is among them. The action ends early when
 * the account has no key columns configured. The link field compared depends on the group account
 * type. Objects are read and recalculated in batches of 1000 ids.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 若核算对象关键属性有变更,则重新动态核算
 *
 */
public class KeycolRecalcAction extends AbstractCalcAction {
    private static final Log logger = LogFactory.getLog(KeycolRecalcAction.class);

    @Override
    protected void doExecute() {
        CostCalcArgs args = this.getContext().getInputArgs();
        // Copied into a new list so that the related objects appended below do not change the
        // collection held by the args.
        List<Long> costObjectIdList = new ArrayList<>(args.getCostObjectIds());

        //主间产品一起加入核算
        QFilter idFilter = new QFilter("mainproobj", "in", costObjectIdList);
        DataSet ds = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj", "cad_costobject", "id",
                idFilter.toArray(), null);
        for (Row row : ds) {
            costObjectIdList.add(row.getLong("id"));
        }
        ds.close();

        Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(args.getOrgId(), args.getCostAccountId(), args.getAppNum());
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return ;
        }
        // Defaults to calckeycol. Group accounts use grpcalckeycol and corp group accounts use
        // cropcalckeycol, but only when extended markup is on.
        String calcKeyStr = "calckeycol";
        if (args.isExtMarkup()) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(args.getGroupAccountType())) {
                calcKeyStr = "grpcalckeycol";
            } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(args.getGroupAccountType())) {
                calcKeyStr = "cropcalckeycol";
            }
        }
        // Keeps each "in" filter to at most 1000 ids; for example, 2500 ids give batches of 1000,
        // 1000 and 500.
        List<List<Long>> splitLists = Lists.partition(new ArrayList<>(costObjectIdList), 1000);
        StringBuilder selectFields = new StringBuilder();
        // Each key is selected twice: once as the object's own value aliased to the key, and once
        // through the link aliased "c"+key. For "project" with the default link this adds
        // "projectnumber as project,calckeycol.project cproject". project, productnum and auxpty
        // map to differently named source fields.
        selectFields.append("id,material,").append(calcKeyStr).append(",").append(calcKeyStr).append(".material cmaterial");
        for (String key : calcKeys) {
            selectFields.append(",");
            if ("project".equals(key)) {
                selectFields.append("projectnumber as project,");
                selectFields.append(calcKeyStr).append(".project cproject");
            } else if ("productnum".equals(key)) {
                selectFields.append("producenum as productnum,");
                selectFields.append(calcKeyStr).append(".productnum cproductnum");
            } else if ("auxpty".equals(key)) {
                selectFields.append("auxpty,");
                selectFields.append(calcKeyStr).append(".auxproperty cauxpty");
            } else {
                selectFields.append(key).append(",");
                selectFields.append(calcKeyStr).append(".").append(key).append(" c").append(key);
            }
        }
        boolean isFinishCalc = isFinishCalc();
        List<Long> recalcIds = new ArrayList<>();
        for (List<Long> costobjectIds : splitLists) {
        	//查询成本对象及其核算对象
            QFilter filter = new QFilter("id", "in", costobjectIds);
            // For non-finish tasks only objects already linked to a key record are read; finish
            // tasks also read unlinked ones, which the empty check below sends to recalculation.
            if (!isFinishCalc) {
            	filter.and(calcKeyStr, ">", 0);
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet("KeycolRecalcAction.queryObj", "cad_costobject", selectFields.toString(),
            		filter.toArray(), null);
            for (Row row : dataSet) {
                Long calcKeyId = row.getLong(calcKeyStr);
                // An object with no linked key record is always recalculated.
                if (CadEmptyUtils.isEmpty(calcKeyId)) {
                	recalcIds.add(row.getLong("id"));
                } else {
	                for (String key : calcKeys) {
	                    String cbVal = row.getString(key);
	                    String attr = "c" + key;
	                    String calcVal = row.getString(attr);
	                    // StringUtils.equals treats two nulls as equal, and the break adds each
	                    // object at most once even when several keys differ.
	                    if (!StringUtils.equals(cbVal, calcVal)) {
	                    	recalcIds.add(row.getLong("id"));
	                    	break;
	                    }
	                }
                }
            }
            dataSet.close();
        }
        if (CadEmptyUtils.isEmpty(recalcIds)) {
        	logger.info("未找到需要重算的成本核算对象");
        	return;
        }
    	// Ids are recalculated in sets of at most 1000, one helper call per batch.
    	splitLists = Lists.partition(new ArrayList<>(recalcIds), 1000);
    	for (List<Long> idBatch : splitLists) {
    		logger.info("需要重算的成本对象id列表{}", idBatch);
    		CalcKeycolHelper.costobjectRecalKeycol(args.getOrgId(), args.getCostAccountId(), new HashSet<>(idBatch), "sca");
    	}
    }
    
    /**
     * 判断是完工还是全结
     */
    public boolean isFinishCalc() {
        // Only FinishCalc and FinishCalcCheck count here, so RealtimeFinishCalc takes the
        // non-finish path in the key-column check.
        CalcTaskType taskType = this.getContext().getTaskType();
        return taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.FinishCalcCheck;
    }
    
}
