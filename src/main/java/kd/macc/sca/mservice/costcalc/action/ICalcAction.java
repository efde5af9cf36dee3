/*
 * Builds the ordered list of actions that a cost calculation task runs, and defines what each
 * action takes: a shared context, a result manager, and an execute call. create always puts
 * InitializeAction first. It then appends steps by task type. The calculating types add report
 * headers, record creation, a check, key-column recalculation, calculation and a data check, while
 * the check-only types stop after their check step.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcResultManager;

public interface ICalcAction {
    
    /**
     * Actions are appended in sequence, so for example FinishCalc yields 8 entries:
     * InitializeAction plus seven. Any task type without a case falls to default and gets a list
     * holding only InitializeAction.
     */
    public static List<ICalcAction> create(CalcTaskType calcModel) {
        List<ICalcAction> actions = new ArrayList<>(10);
        actions.add(new InitializeAction());
        switch (calcModel) {
            case FinishCalc:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new CheckAction());
                actions.add(new KeycolRecalcAction());
                actions.add(new CalcAction());
                actions.add(new CalcDataCheckAction());
                break;
            // Differs from FinishCalc by using PeriodEndCheckAction, and by inserting
            // DealUnAbsorbCalcAction and ScaProfitCenterAction between CalcAction and
            // CalcDataCheckAction, for 10 entries in all.
            case PeriodEndCalc:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new PeriodEndCheckAction());
                actions.add(new KeycolRecalcAction());
                actions.add(new CalcAction());
                actions.add(new DealUnAbsorbCalcAction());
                actions.add(new ScaProfitCenterAction());
                actions.add(new CalcDataCheckAction());
                break;
            // Check-only types build 4 entries, with no calculation report header, key-column
            // recalculation or calculation step.
            case FinishCalcCheck:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new CheckAction());
                break;
            case PeriodEndCalcCheck:
                actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new PeriodEndCheckAction());
                break;
			// Builds the same sequence as FinishCalc.
			case RealtimeFinishCalc:
				actions.add(new CreateCheckReportHeaderAction());
                actions.add(new CreateCalcReportHeaderAction());
                actions.add(new CreateCalcRecordAction());
                actions.add(new CheckAction());
                actions.add(new KeycolRecalcAction());
                actions.add(new CalcAction());
                actions.add(new CalcDataCheckAction());
				break;
            default:
                break;
        }
        
        return actions;
    }
    
    public void setContext(CostCalcContext context);
    
    public void setResultManager(CostCalcResultManager resultManager);
    
    /**
     * InitializeAction reads its arguments and task type through the context while executing, so
     * the context has to be set before this is called.
     */
    public void execute();
}
