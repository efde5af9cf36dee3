/*
 * Lists the kinds of run, each with a fixed number. toCommonTaskType passes on the constant's
 * name, e.g. "PeriodEndCalc", and returns null when no type is given.
 */
package kd.macc.sca.mservice.costcalc;

/**
 * Kind of calculation run; the engine builds its action chain from it.
 */
public enum CalcTaskType {
    FinishCalc(1), PeriodEndCalc(2), FinishCalcCheck(3), PeriodEndCalcCheck(4), RealtimeFinishCalc(5);

    private final int value;

    CalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The task type name shared with the algox helpers. */
    public static String toCommonTaskType(CalcTaskType taskType) {
        return taskType == null ? null : taskType.name();
    }
}
