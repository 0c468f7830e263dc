// Stand-in for the issue tracker host: the issues each user viewed lately.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserIssueHistoryManager {

    private final Map<String, LinkedList<Issue>> history = Maps.newHashMap();

    /**
     * The user's recently viewed issues, most recent first.
     */
    public synchronized List<Issue> getShortIssueHistory(User user) {
        List<Issue> issues = user == null ? null : history.get(user.getKey());
        return issues == null ? Lists.<Issue>newArrayList() : Lists.newArrayList(issues);
    }

    public synchronized void addIssueToHistory(User user, Issue issue) {
        LinkedList<Issue> issues = history.computeIfAbsent(user.getKey(), k -> new LinkedList<Issue>());
        issues.remove(issue);
        issues.addFirst(issue);
    }
}
