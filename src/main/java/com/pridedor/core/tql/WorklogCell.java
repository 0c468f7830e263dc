package com.pridedor.core.tql;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Map;

/**
 * The row value under "worklog" and "entity": one worklog with what the viewing user may do with
 * it. Cells of the same worklog id are equal.
 */
public class WorklogCell {
    private final Issue issue;
    private final long worklogId;
    private final Row row;
    private final Map<String, String> worklogAttributes;

    public WorklogCell(Issue issue, long worklogId, Row row, Map<String, String> worklogAttributes, String accountKey,
            boolean valid, boolean userCanEditWorklogHours, boolean userCanDeleteWorklogHours, boolean canBrowse,
            JiraAuthenticationContext authContext) {
        this.issue = issue;
        this.worklogId = worklogId;
        this.row = row;
        this.worklogAttributes = worklogAttributes;
    }

    public Issue getIssue() {
        return issue;
    }

    public Row getRow() {
        return row;
    }

    /**
     * The value of one worklog attribute, null when the worklog has none under that key.
     */
    public String getAttribute(String key) {
        return worklogAttributes == null ? null : worklogAttributes.get(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorklogCell && worklogId == ((WorklogCell) other).worklogId;
    }

    @Override
    public int hashCode() {
        return (int) (worklogId ^ (worklogId >>> 32));
    }

    @Override
    public String toString() {
        return String.valueOf(worklogId);
    }
}
