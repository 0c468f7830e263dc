// Stand-in for the issue tracker host: an issue type.
package com.atlassian.jira.issue;

public class IssueType {

    private final String name;

    public IssueType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
