package kd.macc.sca.algox.constants;

/**
 * Ids of the finish calculation task configuration (sca_taskconfig) and of its detail lines
 * (sca_taskconfig.entryentity.detailid); the data ships in data/sca_taskconfig.sql.
 */
public class FinshCalcCheck {
    // 完工计算任务配置
    public static final Long CALCTASKID = 1001L;
    // 完工计算检查方案
    public static final Long CALCCHECKCONFIGID = 1003L;
    // 数据检查
    public static final Long CALCTASKCHECK = 100101L;
    // 清除计算结果（完工与期末共用）
    public static final Long CALCTASKCLEARCALCRES = 100102L;
    // 材料分配/吸收费用
    public static final Long CALCTASKABSORBEDFEE = 100103L;
    // 获取期初费用
    public static final Long CALCTASKGETBEGINFEE = 100104L;
    // 汇总完工费用
    public static final Long CALCTASKTOTALFINISHFEE = 100105L;
    // 汇总计算结果
    public static final Long CALCTASKTOTALCALCRESULT = 100106L;
    // 生成成本确认单（最后一步）
    public static final Long CALCTASKGENCOSTCONFIRM = 100107L;
}
