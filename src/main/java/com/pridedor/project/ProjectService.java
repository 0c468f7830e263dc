package com.pridedor.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pridedor.core.tql.ActivityCell;
import com.pridedor.core.tql.UserResult;
import com.pridedor.view.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The projects of users and the activity (project, version, component) of issues.
 */
public class ProjectService {

    private static final Comparator<Project> BY_KEY = new Comparator<Project>() {
        @Override
        public int compare(Project p1, Project p2) {
            return p1.getKey().compareTo(p2.getKey());
        }
    };

    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;

    public ProjectService(ProjectManager projectManager, PermissionManager permissionManager) {
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
    }

    /**
     * The issue's activity: its project, its first fix version and its first component (null when
     * it has none).
     */
    public ActivityCell getActivity(Context context, UserResult userResult, Issue issue) {
        return new ActivityCell(issue.getProjectObject(), Iterables.getFirst(issue.getFixVersions(), null),
                Iterables.getFirst(issue.getComponentObjects(), null));
    }

    /**
     * The projects the user may browse, by key.
     */
    public List<Project> getUserProjects(User user) {
        List<Project> projects = Lists.newArrayList();
        for (Project project : projectManager.getProjectObjects()) {
            if (permissionManager.hasPermission(10, project, user)) {
                projects.add(project);
            }
        }
        Collections.sort(projects, BY_KEY);
        return projects;
    }
}
