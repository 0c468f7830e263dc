// Stand-in for the issue tracker host: project permissions granted per user.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Permission ids: 10 browse, 20 work on issues, 40/41 edit own/all worklogs, 42/43 delete
 * own/all worklogs; each is granted to a user in a project. Anonymous users have none.
 */
public class PermissionManager {

    private final Set<String> grants = Sets.newHashSet();

    public boolean hasPermission(int permissionId, Issue issue, User user) {
        return hasPermission(permissionId, issue.getProjectObject(), user);
    }

    public synchronized boolean hasPermission(int permissionId, Project project, User user) {
        return user != null && project != null && grants.contains(grant(permissionId, project, user));
    }

    public synchronized void addPermission(int permissionId, Project project, User user) {
        grants.add(grant(permissionId, project, user));
    }

    private static String grant(int permissionId, Project project, User user) {
        return permissionId + "/" + project.getId() + "/" + user.getName();
    }
}
