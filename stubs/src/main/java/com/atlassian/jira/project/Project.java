// Stand-in for the issue tracker host: a project with its versions and components.
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A project; equal projects have the same id.
 */
public class Project {

    private final Long id;
    private final String key;
    private final String name;
    private final List<Version> versions = Lists.newArrayList();
    private final List<ProjectComponent> components = Lists.newArrayList();

    /**
     * In JIRA, Project is an interface whose versions and components come from the host, while
     * here they are plain lists filled through addVersion and addComponent.
     */
    public Project(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Collection<Version> getVersions() {
        return Lists.newArrayList(versions);
    }

    public Collection<ProjectComponent> getProjectComponents() {
        return Lists.newArrayList(components);
    }

    public void addVersion(Version version) {
        versions.add(version);
    }

    public void addComponent(ProjectComponent component) {
        components.add(component);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Project && id.equals(((Project) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
