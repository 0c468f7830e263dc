// Stand-in for the issue tracker host: the issue picker.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Two sections: "history" (the issues the user viewed lately, most recent first) and
 * "current search" (all issues, in id order). Each holds the issues the user may browse whose key
 * or summary contains the query (ignoring case), up to the limit.
 */
public class IssuePickerSearchService {

    private static final int BROWSE = 10;

    public Collection<IssuePickerResults> getResults(JiraServiceContext context, IssuePickerParameters params) {
        User user = context.getLoggedInUser();
        List<Issue> history = ComponentAccessor.getOSGiComponentInstanceOfType(UserIssueHistoryManager.class).getShortIssueHistory(user);
        List<Issue> all = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class).getIssueObjects();
        return Lists.newArrayList(
                new IssuePickerResults(pick(history, user, params)),
                new IssuePickerResults(pick(all, user, params)));
    }

    private List<Issue> pick(List<Issue> candidates, User user, IssuePickerParameters params) {
        PermissionManager permissionManager = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionManager.class);
        String query = params.query == null ? "" : params.query.trim().toLowerCase();
        List<Issue> picked = Lists.newArrayList();
        for (Issue issue : candidates) {
            if (picked.size() >= params.limit) {
                break;
            }
            boolean matches = issue.getKey().toLowerCase().contains(query)
                    || (issue.getSummary() != null && issue.getSummary().toLowerCase().contains(query));
            if (matches && permissionManager.hasPermission(BROWSE, issue, user)) {
                picked.add(issue);
            }
        }
        return picked;
    }

    /**
     * What to pick: the query text and the most issues per section. The plug-in asks for all
     * projects with sub-tasks shown (no current issue or project), so the other settings are not kept.
     */
    public static class IssuePickerParameters {

        private final String query;
        private final int limit;

        public IssuePickerParameters(String query, String currentJQL, Issue currentIssue, Project currentProject, boolean showSubTasks,
                                     boolean showSubTaskParent, int limit) {
            this.query = query;
            this.limit = limit;
        }
    }
}
