// Stand-in for the issue tracker host: a validated worklog change, handed to the matching action.
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;

import java.util.Date;

/**
 * Package fields only, no getters; Jira's WorklogResult is read through getWorklog and similar.
 */
public class WorklogResult {

    final Issue issue;
    final Worklog worklog;
    final long timeSpent;
    final Date startDate;
    final String comment;
    final String groupLevel;
    final Long roleLevelId;

    WorklogResult(Issue issue, Worklog worklog, long timeSpent, Date startDate, String comment, String groupLevel, Long roleLevelId) {
        this.issue = issue;
        this.worklog = worklog;
        this.timeSpent = timeSpent;
        this.startDate = startDate;
        this.comment = comment;
        this.groupLevel = groupLevel;
        this.roleLevelId = roleLevelId;
    }
}
