// Stand-in for the issue tracker host: a workflow status.
package com.atlassian.jira.issue;

/**
 * A workflow status; its sequence orders the workflow (5 resolved, 6 closed) and issues in a
 * status that is not editable cannot be changed.
 */
public class Status {

    private final String name;
    private final Long sequence;
    private final boolean editable;

    public Status(String name, Long sequence, boolean editable) {
        this.name = name;
        this.sequence = sequence;
        this.editable = editable;
    }

    public String getName() {
        return name;
    }

    public Long getSequence() {
        return sequence;
    }

    public boolean isEditable() {
        return editable;
    }
}
