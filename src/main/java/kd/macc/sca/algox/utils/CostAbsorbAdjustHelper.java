package kd.macc.sca.algox.utils;

/**
 * Absorption adjustment helper; its class name is the algo key of the adjustment queries.
 */
public class CostAbsorbAdjustHelper {
}
