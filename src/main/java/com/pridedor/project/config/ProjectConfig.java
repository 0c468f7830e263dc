package com.pridedor.project.config;

import com.atlassian.jira.project.Project;

/**
 * The plug-in's configuration of one project.
 */
public class ProjectConfig {
    private final Project project;

    public ProjectConfig(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
