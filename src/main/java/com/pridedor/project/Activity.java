package com.pridedor.project;

/**
 * Something time is planned or logged on: an issue, a project, a component or a version, by id.
 */
public class Activity {

    public enum Type {
        issue, project, component, version
    }

    private final Type type;
    private final Long id;

    public Activity(Type type, Long id) {
        this.type = type;
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public Long getId() {
        return id;
    }
}
