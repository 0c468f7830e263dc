// Stand-in for the issue tracker host: a component of a project.
package com.atlassian.jira.bc.project.component;

public class ProjectComponent {

    private final Long id;
    private final String name;

    public ProjectComponent(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
