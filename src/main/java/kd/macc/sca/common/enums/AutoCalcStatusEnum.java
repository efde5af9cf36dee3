/*
 * Maps each auto-calculation log status to the text code stored in its status field, from "0" for
 * not executed to "5" for business failure.
 */
package kd.macc.sca.common.enums;

/**
 * Status of an automatic finish calculation log (sca_autocalclog.status).
 */
public enum AutoCalcStatusEnum {
    // 未执行
    NOT_EXECUTE("0"),
    // 执行中
    RUNNING("1"),
    // 成功
    SUCCESS("2"),
    // 警告
    WARN("3"),
    // 失败（技术原因，稍后重试）
    FAIL("4"),
    // 业务失败
    BUSINESS_FAIL("5");

    private final String value;

    AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
