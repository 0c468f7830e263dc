// Stand-in for the issue tracker host: what a worklog is to be created or changed with.
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogInputParameters {
}
