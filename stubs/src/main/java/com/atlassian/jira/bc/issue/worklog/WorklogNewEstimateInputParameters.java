// Stand-in for the issue tracker host: worklog input that sets a new remaining estimate.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogNewEstimateInputParameters extends WorklogInputParameters {
}
