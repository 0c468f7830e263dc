package com.pridedor.project;

import com.atlassian.jira.project.Project;
import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The project board: the context's project, or one of its versions or components.
 */
public class ProjectModel extends ContextModel {

    private final List<Project> recentProjects;
    private final String projectFilter;
    private boolean showActivity;

    /**
     * The "projectFilter" parameter picks "version" or "component"; without it a given version or
     * component does. Either holds only when the context carries one, else the filter is "project".
     */
    public ProjectModel(Context context, List<Project> recentProjects) {
        super(context);
        this.recentProjects = recentProjects;
        String filter = context.get("projectFilter");
        if (StringUtils.isBlank(filter)) {
            filter = context.getVersion() != null ? "version" : context.getComponent() != null ? "component" : "project";
        }
        if ("version".equals(filter) && context.getVersion() != null) {
            projectFilter = "version";
        } else if ("component".equals(filter) && context.getComponent() != null) {
            projectFilter = "component";
        } else {
            projectFilter = "project";
        }
    }

    @Override
    public String getAlias() {
        return "TempoProjectBoard";
    }

    @Override
    public String getHeader() {
        Project project = context.getProject();
        return project == null ? getText("tempo.projects.project") : project.getName();
    }

    @Override
    public String getNavigationHtml() {
        if (context.getProject() == null) {
            return "";
        }
        String html = navigationParam("project", context.getProject().getId());
        if ("version".equals(projectFilter)) {
            html += navigationParam("projectFilter", projectFilter) + navigationParam("version", context.getVersion().getId());
        } else if ("component".equals(projectFilter)) {
            html += navigationParam("projectFilter", projectFilter) + navigationParam("component", context.getComponent().getId());
        }
        return html;
    }

    @Override
    public String getSubType() {
        return "tempo.projects.project";
    }

    /**
     * The user's recently viewed projects where they may view issues.
     */
    public List<Project> getRecentProjects() {
        return recentProjects;
    }

    /**
     * "project", "version" or "component".
     */
    public String getProjectFilter() {
        return projectFilter;
    }

    public void setShowActivity(boolean showActivity) {
        this.showActivity = showActivity;
    }
}
