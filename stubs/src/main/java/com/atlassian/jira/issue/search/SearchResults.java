// Stand-in for the issue tracker host: one page of found issues.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults {

    private final List<Issue> issues;

    public SearchResults(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Issue> getIssues() {
        return issues;
    }
}
