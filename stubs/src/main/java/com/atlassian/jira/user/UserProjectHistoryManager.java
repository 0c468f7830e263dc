// Stand-in for the issue tracker host: the projects each user visited lately.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserProjectHistoryManager {

    private final Map<String, LinkedList<Project>> history = Maps.newHashMap();

    /**
     * The user's recent projects, most recent first, where the user may do the action.
     */
    public synchronized List<Project> getProjectHistoryWithPermissionChecks(ProjectAction action, User user) {
        List<Project> allowed = Lists.newArrayList();
        // A null user gets an empty list in this stub, while JIRA keeps an anonymous user's
        // project history in the session and returns it.
        if (user != null && history.containsKey(user.getKey())) {
            PermissionManager permissionManager = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionManager.class);
            for (Project project : history.get(user.getKey())) {
                if (permissionManager.hasPermission(action.getPermissionId(), project, user)) {
                    allowed.add(project);
                }
            }
        }
        return allowed;
    }

    public synchronized void addProjectToHistory(User user, Project project) {
        LinkedList<Project> projects = history.computeIfAbsent(user.getKey(), k -> new LinkedList<Project>());
        projects.remove(project);
        projects.addFirst(project);
    }
}
