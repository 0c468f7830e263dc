// Stand-in for the issue tracker host: a custom field.
package com.atlassian.jira.issue.fields;

public class CustomField {

    private final Long id;
    private final String name;

    public CustomField(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name as configured, before translation (the stand-in has no translations).
     */
    public String getUntranslatedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
