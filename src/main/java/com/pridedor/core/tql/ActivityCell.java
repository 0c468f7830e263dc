/*
 * Identifies an activity by the ids of its project, version and component rather than by object
 * identity. Cells built from different instances of the same entities are therefore equal and can
 * key grouping maps.
 */
package com.pridedor.core.tql;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.google.common.base.Objects;

/**
 * The activity a row belongs to: a project, optionally narrowed to a version or a component. Two
 * cells of the same project, version and component are equal, so rows group by activity.
 */
public class ActivityCell {
    private final Project project;
    private final Version version;
    private final ProjectComponent component;

    public ActivityCell(Project project, Version version, ProjectComponent component) {
        this.project = project;
        this.version = version;
        this.component = component;
    }

    public Project getProject() {
        return project;
    }

    public Version getVersion() {
        return version;
    }

    public ProjectComponent getComponent() {
        return component;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, so equals(null) returns false before any cast.
        if (!(other instanceof ActivityCell)) {
            return false;
        }
        ActivityCell cell = (ActivityCell) other;
        // A cell with a project and no version equals another with the same project and no
        // version, but not one that also names a version.
        return Objects.equal(getProjectId(), cell.getProjectId()) && Objects.equal(getVersionId(), cell.getVersionId())
                && Objects.equal(getComponentId(), cell.getComponentId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getProjectId(), getVersionId(), getComponentId());
    }

    /**
     * A missing part gives a null id, so such cells still compare and hash consistently.
     */
    private Long getProjectId() {
        return project == null ? null : project.getId();
    }

    private Long getVersionId() {
        return version == null ? null : version.getId();
    }

    private Long getComponentId() {
        return component == null ? null : component.getId();
    }
}
