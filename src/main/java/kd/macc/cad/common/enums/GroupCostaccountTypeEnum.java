/*
 * Pairs each group costing account type with the string code stored in the settings, which is
 * compared through getValue in GroupCostHelper and CalcKeycolHelper.
 */
package kd.macc.cad.common.enums;

/**
 * Cost account type for group costing. CROPGROUP has the value of cad_grpcostsetting.grpcostmode
 * for the corporate basis.
 */
public enum GroupCostaccountTypeEnum {

    COSTACCOUNT_TYPE_COMMON("common"),
    COSTACCOUNT_TYPE_GROUP("group"),
    COSTACCOUNT_TYPE_CROPGROUP("crop");

    private final String value;

    GroupCostaccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
