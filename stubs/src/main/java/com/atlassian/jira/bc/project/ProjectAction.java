// Stand-in for the issue tracker host: what a user does in a project, with the permission it needs.
package com.atlassian.jira.bc.project;

public enum ProjectAction {
    VIEW_ISSUES(10);

    private final int permissionId;

    ProjectAction(int permissionId) {
        this.permissionId = permissionId;
    }

    public int getPermissionId() {
        return permissionId;
    }
}
