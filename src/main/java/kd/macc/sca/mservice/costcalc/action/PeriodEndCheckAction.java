package kd.macc.sca.mservice.costcalc.action;

/**
 * The data check of period-end runs. It works as CheckAction: the task type (PeriodEndCalc or
 * PeriodEndCalcCheck) selects the period-end check mode, and the check step (data check) is in the
 * period-end task configuration too.
 */
class PeriodEndCheckAction extends CheckAction {
}
