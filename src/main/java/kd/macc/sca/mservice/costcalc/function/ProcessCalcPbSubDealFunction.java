/*
 * Declares an empty class with no fields or methods yet.
 */
package kd.macc.sca.mservice.costcalc.function;

public class ProcessCalcPbSubDealFunction {

}
