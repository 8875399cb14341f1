/*
 * Written to the header by name through SingleColumnBatch.setRuleCheck.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * Inspection rule a single-column batch is checked against: none, or IMO PSPC.
 */
public enum SingleColumnBatchRuleChecks {
	None,
	PSPC
}
