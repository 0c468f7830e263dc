// Stand-in for the issue tracker host: one section of the issue picker.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public class IssuePickerResults {

    private final Collection<Issue> issues;

    public IssuePickerResults(Collection<Issue> issues) {
        this.issues = issues;
    }

    public Collection<Issue> getIssues() {
        return issues;
    }
}
