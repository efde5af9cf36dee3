/*
 * Holds one check item's fixed level and its pass flag, which starts true and can only be changed
 * by this package after the item's check runs.
 */
package kd.macc.cad.common.check;

/**
 * Result of one check item: whether it passed and its level ("1" remind, "2" no pass).
 */
public class SingleCalcCheckContext {

    private final String checkLevel;
    private boolean pass = true;

    SingleCalcCheckContext(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    public boolean isPass() {
        return pass;
    }

    void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckLevel() {
        return checkLevel;
    }
}
