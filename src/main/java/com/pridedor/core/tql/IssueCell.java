package com.pridedor.core.tql;

import com.atlassian.jira.issue.Issue;

/**
 * The row value under "issue". Cells of the same issue are equal, so rows group by issue.
 */
public class IssueCell {
    private final Issue issue;

    /**
     * Only the issue is kept: the cell is the same for every row of the issue.
     */
    public IssueCell(Issue issue, boolean valid, UserResult userResult, boolean canBrowse) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IssueCell && issue.getId().equals(((IssueCell) other).issue.getId());
    }

    @Override
    public int hashCode() {
        return issue.getId().hashCode();
    }

    @Override
    public String toString() {
        return issue.getKey();
    }
}
