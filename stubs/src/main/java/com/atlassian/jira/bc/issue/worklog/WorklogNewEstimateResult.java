// Stand-in for the issue tracker host: a validated worklog change that sets the remaining estimate.
package com.atlassian.jira.bc.issue.worklog;

public class WorklogNewEstimateResult extends WorklogResult {

    final long newEstimate;

    WorklogNewEstimateResult(WorklogResult result, long newEstimate) {
        super(result.issue, result.worklog, result.timeSpent, result.startDate, result.comment, result.groupLevel, result.roleLevelId);
        this.newEstimate = newEstimate;
    }
}
