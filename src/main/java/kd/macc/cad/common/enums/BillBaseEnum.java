/*
 * Maps the audited bill status to its stored code "C", which is read through getValue.
 */
package kd.macc.cad.common.enums;

public enum BillBaseEnum {

    BILL_STATUS_AUDITED("C");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
