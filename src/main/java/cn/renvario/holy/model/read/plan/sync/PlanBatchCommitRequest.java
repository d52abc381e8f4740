/*
 * Has the same shape as PlanBatchUpdateResponse and adds no fields of its own.
 */
package cn.renvario.holy.model.read.plan.sync;

public class PlanBatchCommitRequest extends PlanBatchUpdateResponse {
	
}
