// Stand-in for the issue tracker host: the projects.
package com.atlassian.jira.project;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ProjectManager {

    private final Map<Long, Project> projects = Maps.newLinkedHashMap();

    public synchronized List<Project> getProjectObjects() {
        return Lists.newArrayList(projects.values());
    }

    /**
     * The project with that key; null when there is none.
     */
    public synchronized Project getProjectObjByKey(String key) {
        for (Project project : projects.values()) {
            if (project.getKey().equals(key)) {
                return project;
            }
        }
        return null;
    }

    public synchronized void addProject(Project project) {
        projects.put(project.getId(), project);
    }
}
