package kd.macc.sca.algox.utils;

/**
 * Ids of the period-end task configuration (sca_taskconfig) and of its detail lines
 * (sca_taskconfig.entryentity.detailid); the data ships in data/sca_taskconfig.sql. The period-end
 * configuration also holds the shared lines FinshCalcCheck.CALCTASKCHECK and CALCTASKCLEARCALCRES.
 */
public class TaskHelper {
    // 期末计算任务配置
    public static final Long PDEND_TASKID = 1002L;
    // 材料分配
    public static final Long PDENDENTRY_MATALLOC_TASKID = 100201L;
    // 材料计算
    public static final Long PDENDENTRY_MATCALC_TASKID = 100202L;
    // 人工制费计算
    public static final Long PDENDENTRY_MFGCALC_TASKID = 100203L;
    // 人工制费分配
    public static final Long PDENDENTRY_MFGALLOC_TASKID = 100204L;
    // 成本差异结转
    public static final Long PDENDENTRY_CREATEDIFFBILL_TASKID = 100206L;
    // 成本中心结转（最后一步）
    public static final Long PDENDENTRY_COSTCENTERCALC_TASKID = 100205L;
}
