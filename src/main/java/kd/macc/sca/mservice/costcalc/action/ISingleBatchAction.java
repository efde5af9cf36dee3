/*
 * Declares how a batch step receives the shared batch context and result manager, and how it is
 * run.
 */
package kd.macc.sca.mservice.costcalc.action;

/**
 * A step of one calculation batch; it shares the batch context and result manager with the other
 * steps of the batch.
 */
public interface ISingleBatchAction {

    void setSingleBatchContext(SingleBatchContext singleBatchContext);

    void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager);

    void execute();
}
