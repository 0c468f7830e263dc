package com.pridedor.project.config;

import com.atlassian.jira.project.Project;

/**
 * Hands out the plug-in's configuration of a project.
 */
public class ProjectConfigService {

    public ProjectConfig getProjectConfig(Project project) {
        return new ProjectConfig();
    }
}
