/*
 * Wraps a check() that returns a failure detail or null into execute(). It records pass or fail in
 * the item's own SingleCalcCheckContext and adds failures to the totals in the shared
 * CalcCheckContext. Both contexts must be set by this package before execute, which uses them
 * without null checks.
 */
package kd.macc.cad.common.check;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One check item of a check scheme. A plugin names a subclass with a public no-arg constructor and
 * implements check().
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private static final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class);

    private SingleCalcCheckContext singleCheckContext;

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    void setSingleCheckContext(SingleCalcCheckContext singleCheckContext) {
        this.singleCheckContext = singleCheckContext;
    }

    /**
     * Runs the check; a failure adds one to the shared fail count (level "2") or remind count
     * (level "1").
     */
    @Override
    public void execute() {
        String failDetail = check();
        // Pass is set before the early return, so a passing run also overwrites an earlier failure
        // recorded on this item.
        singleCheckContext.setPass(failDetail == null);
        if (failDetail == null) {
            return;
        }
        logger.info("check {} failed: {}", getClass().getName(), failDetail);
        CalcCheckContext context = getContext();
        // Locks the shared context because the read-then-set increment could lose counts if
        // actions sharing it ran at once.
        synchronized (context) {
            // Any other level, null included, adds to neither total, although the item is still
            // marked as failed.
            if ("2".equals(singleCheckContext.getCheckLevel())) {
                context.setFailCount(context.getFailCount() + 1);
            } else if ("1".equals(singleCheckContext.getCheckLevel())) {
                context.setRemindCount(context.getRemindCount() + 1);
            }
        }
    }

    /**
     * @return null when the check passes, otherwise the detail of the failure
     */
    protected abstract String check();
}
