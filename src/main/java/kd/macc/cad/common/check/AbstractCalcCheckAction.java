/*
 * Gives every check action the shared CalcCheckContext, which only this package can install,
 * through the setter, before execute runs.
 */
package kd.macc.cad.common.check;

/**
 * A data check run before a calculation. All actions of one run share one context.
 */
public abstract class AbstractCalcCheckAction {

    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    void setContext(CalcCheckContext context) {
        this.context = context;
    }

    public abstract void execute();
}
