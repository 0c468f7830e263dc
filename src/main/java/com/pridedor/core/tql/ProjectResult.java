package com.pridedor.core.tql;

import com.atlassian.jira.project.Project;
import com.pridedor.project.config.ProjectConfig;

/**
 * The worked and planned seconds of one project over a result's rows.
 */
public class ProjectResult {
    private long worked;
    private long planned;

    public ProjectResult(Project project, ProjectConfig projectConfig) {
    }

    public void add(Row row) {
        worked += getSeconds(row, "worked");
        planned += getSeconds(row, "planned");
    }

    private static long getSeconds(Row row, String key) {
        Long seconds = (Long) row.getValue(key);
        return seconds == null ? 0L : seconds;
    }
}
