// Stand-in for the issue tracker host: the issues.
package com.atlassian.jira.issue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class IssueManager {

    private final Map<Long, Issue> issues = Maps.newLinkedHashMap();

    /**
     * The issue with that key; null for an unknown key.
     */
    public synchronized Issue getIssueObject(String key) {
        for (Issue issue : issues.values()) {
            if (issue.getKey().equals(key)) {
                return issue;
            }
        }
        return null;
    }

    /**
     * The issue with that id; null for an unknown id.
     */
    public synchronized Issue getIssueObject(Long id) {
        return issues.get(id);
    }

    /**
     * Whether the issue's workflow status allows changes.
     */
    public boolean isEditable(Issue issue) {
        return issue.getStatusObject().isEditable();
    }

    public synchronized List<Issue> getIssueObjects() {
        return Lists.newArrayList(issues.values());
    }

    public synchronized void addIssue(Issue issue) {
        issues.put(issue.getId(), issue);
    }
}
