// Stand-in for the issue tracker host: a version of a project.
package com.atlassian.jira.project.version;

public class Version {

    private final Long id;
    private final String name;
    private final boolean archived;

    public Version(Long id, String name, boolean archived) {
        this.id = id;
        this.name = name;
        this.archived = archived;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isArchived() {
        return archived;
    }
}
