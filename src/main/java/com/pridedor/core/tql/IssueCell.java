package com.pridedor.core.tql;

import com.atlassian.jira.issue.Issue;

/**
 * The row value under "issue". Cells of the same issue are equal, so rows group by issue.
 */
public class IssueCell {
    private final Issue issue;
    private final boolean valid;
    private final boolean canBrowse;

    /**
     * The user result is the row's author and may be null; the cell is the same for every user.
     */
    public IssueCell(Issue issue, boolean valid, UserResult userResult, boolean canBrowse) {
        this.issue = issue;
        this.valid = valid;
        this.canBrowse = canBrowse;
    }

    public Issue getIssue() {
        return issue;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isCanBrowse() {
        return canBrowse;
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
