package com.pridedor.service.roles;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;

/**
 * The restricted viewing roles of users per project, kept as "TempoProjectRole" rows (id, project
 * id, member user key, role): OWN_WORKLOGS limits the user to their own worklogs, SUMS_ONLY to the
 * sums.
 */
public class TempoRoleService {

    private static final String ENTITY_PROJECT_ROLE = "TempoProjectRole";
    private static final String ROLE_OWN_WORKLOGS = "OWN_WORKLOGS";
    private static final String ROLE_SUMS_ONLY = "SUMS_ONLY";

    private final OfBizDelegator delegator;

    public TempoRoleService(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    public boolean userCanOnlyViewOwnWorklogs(User user, Project project) {
        return hasRole(user, project, ROLE_OWN_WORKLOGS);
    }

    public boolean userCanOnlyViewWorklogSums(User user, Project project) {
        return hasRole(user, project, ROLE_SUMS_ONLY);
    }

    private boolean hasRole(User user, Project project, String role) {
        if (user == null || project == null) {
            return false;
        }
        return !delegator.findByAnd(ENTITY_PROJECT_ROLE, EasyMap.build("project", project.getId(),
                "member", UserCompatibilityHelper.getKeyForUser(user), "role", role)).isEmpty();
    }
}
