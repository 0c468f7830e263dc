// Stand-in for the issue tracker host: worklog input for the auto-adjusting calls.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogAdjustmentAmountInputParameters extends WorklogInputParameters {
}
