// Stand-in for the issue tracker host: edits issues (here: their original estimate).
package com.atlassian.jira.bc.issue;

import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * validateUpdate checks the change as the user (the issue exists and is editable, the user may
 * work on it (permission 20), the estimate is a duration); update applies it. Setting the original
 * estimate of an issue without a remaining estimate sets that too.
 */
public class IssueService {

    private static final int WORK_ON_ISSUES = 20;

    public IssueInputParameters newIssueInputParameters() {
        return new IssueInputParameters();
    }

    /**
     * Only the original estimate is read from the parameters in this stub, while the host
     * validates every field the parameters set.
     */
    public UpdateValidationResult validateUpdate(User user, Long issueId, IssueInputParameters params) {
        ErrorCollection errors = new SimpleErrorCollection();
        IssueManager issueManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
        Issue issue = issueManager.getIssueObject(issueId);
        Long originalEstimate = null;
        if (issue == null) {
            errors.addErrorMessage("No issue with id " + issueId + ".");
        } else if (!issueManager.isEditable(issue)) {
            errors.addErrorMessage("Issue " + issue.getKey() + " cannot be edited in its status.");
        } else if (!ComponentAccessor.getOSGiComponentInstanceOfType(PermissionManager.class).hasPermission(WORK_ON_ISSUES, issue, user)) {
            errors.addErrorMessage("You do not have the permission to edit issue " + issue.getKey() + ".");
        } else if (params.getOriginalEstimate() != null) {
            long hoursPerDay = ComponentAccessor.getOSGiComponentInstanceOfType(TimeTrackingConfiguration.class).getHoursPerDay().longValue();
            try {
                originalEstimate = DateUtils.getDurationSeconds(params.getOriginalEstimate(), hoursPerDay);
            } catch (IllegalArgumentException e) {
                errors.addErrorMessage("Invalid original estimate: '" + params.getOriginalEstimate() + "'.");
            }
        }
        return new UpdateValidationResult(issue, originalEstimate, errors);
    }

    /**
     * The user argument is ignored here, whereas the host records the change as made by that user.
     */
    public IssueResult update(User user, UpdateValidationResult result) {
        if (result.isValid() && result.originalEstimate != null) {
            result.issue.setOriginalEstimate(result.originalEstimate);
            if (result.issue.getEstimate() == null) {
                result.issue.setEstimate(result.originalEstimate);
            }
        }
        return new IssueResult(result.errors);
    }

    /**
     * Unlike the host's result, this one carries only the errors and no updated issue.
     */
    public static class IssueResult {

        private final ErrorCollection errors;

        IssueResult(ErrorCollection errors) {
            this.errors = errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }
    }

    public static class UpdateValidationResult {

        private final Issue issue;
        private final Long originalEstimate;
        private final ErrorCollection errors;

        UpdateValidationResult(Issue issue, Long originalEstimate, ErrorCollection errors) {
            this.issue = issue;
            this.originalEstimate = originalEstimate;
            this.errors = errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }
    }
}
