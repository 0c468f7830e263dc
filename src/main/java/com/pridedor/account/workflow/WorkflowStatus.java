package com.pridedor.account.workflow;

/**
 * The approval state of an account in a period; an account without a stored state is in review.
 */
public enum WorkflowStatus {
    review, approved
}
