/*
 * Absorbs manufacturing overhead left unabsorbed in auxiliary production workshops, after the
 * check step, and adds process-fee absorption when process costing is enabled for the cost
 * account. A single batch context with one batch and no cost objects is built and shared by every
 * absorption run. The run happens once for all organisations when no manufacturing orgs are given;
 * otherwise it repeats for each org, with a fresh result manager per org.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 处理未吸收的辅助生产车间成本
 */
class DealUnAbsorbCalcAction extends AbstractCalcAction {

    private static final Log LOG = LogFactory.getLog(DealUnAbsorbCalcAction.class);

    @Override
    protected void doExecute() {
        CostCalcArgs args = this.getContext().getInputArgs();
        // Skips everything when calculation is not allowed; CheckAction clears this flag when any
        // check fails.
        if (!args.isCalc()) {
            return;
        }
        // Runs when no cost objects were selected, or when there is a list of unabsorbed
        // manufacturing orgs to redo.
        if(args.getCostObjectIds().isEmpty() || !CadEmptyUtils.isEmpty(this.getContext().getUnAbsorbManuorgs())){
            LOG.info("DealUnAbsorbCalcAction.doExecute() bengin");
            // 1. 同制造费用一样得 SingleBatch 上下文和
            SingleBatchContext singleBatchContext = new SingleBatchContext(this.getContext());
            // 分批数、当前批次都是默认的
            singleBatchContext.setBatchCount(1);
            singleBatchContext.setCurrBatchSeq(1);
            singleBatchContext.setCostObjectIds(new ArrayList<>(0));

            // 2.读取是否启用工序成本
            boolean enableProcessCost = ProcessCostHelper.isEnableProcessCost(this.getContext().getInputArgs()
                    .getCostAccountId());
            // 3.先进行制造费用的吸收
            // 未指定制造组织时整体吸收一次，否则按制造组织逐个吸收
            if (CadEmptyUtils.isEmpty(args.getManuOrgIds())){
                // Whole-scope path. An unabsorbed-org list is not consulted here even when it is
                // present.
                SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(this.getResultManager());
                MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
                action.setSingleBatchContext(singleBatchContext);
                action.setSingleBatchResultManager(singleBatchResultManager);
                action.execute();
                // 启用工序成本时再吸收工序费用
                if(enableProcessCost){
                    ProcessUnAbsorbFeeCalcAction pcaction = new ProcessUnAbsorbFeeCalcAction();
                    pcaction.setSingleBatchContext(singleBatchContext);
                    pcaction.setSingleBatchResultManager(singleBatchResultManager);
                    pcaction.execute();
                }
            } else {
                Set<Long> manuOrgIds = args.getManuOrgIds();
                // 处理未吸收的辅助生产车间成本重算不为空就取这个值
                if(!CadEmptyUtils.isEmpty(this.getContext().getUnAbsorbManuorgs())){
                    manuOrgIds = this.getContext().getUnAbsorbManuorgs();
                }
                for(Long manuOrg : manuOrgIds){
                    SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(this.getResultManager());
                    // The shared input args are mutated per org, so after the loop they hold the
                    // last org's id.
                    args.setManuOrgId(manuOrg);
                    MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
                    action.setSingleBatchContext(singleBatchContext);
                    action.setSingleBatchResultManager(singleBatchResultManager);
                    action.execute();
                    // 启用工序成本时再吸收工序费用
                    if(enableProcessCost){
                        ProcessUnAbsorbFeeCalcAction pcaction = new ProcessUnAbsorbFeeCalcAction();
                        pcaction.setSingleBatchContext(singleBatchContext);
                        pcaction.setSingleBatchResultManager(singleBatchResultManager);
                        pcaction.execute();
                    }
                }
            }
        }

    }
}
