// Stand-in for the issue tracker host: creates, changes and deletes worklogs with their estimate effects.
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;

import org.apache.commons.lang.StringUtils;

/**
 * Each validate* call checks the change as the context's user and reports problems in the
 * context's error collection (then it returns null); the matching action carries the result out.
 * Logging needs permission 20 (work on issues) and an editable issue; changing a worklog needs 40
 * (own) or 41 (all), deleting it 42 (own) or 43 (all). The remaining estimate is retained, set,
 * or auto-adjusted: lowered by the time logged (never below 0), raised by the time deleted.
 */
public class WorklogService {

    private static final int WORK_ON_ISSUES = 20;
    private static final int EDIT_OWN = 40;
    private static final int EDIT_ALL = 41;
    private static final int DELETE_OWN = 42;
    private static final int DELETE_ALL = 43;

    public WorklogResult validateCreate(JiraServiceContext ctx, WorklogInputParameters params) {
        WorklogInputParametersImpl input = (WorklogInputParametersImpl) params;
        if (input.issue == null) {
            return error(ctx, "No issue to log work on.");
        }
        if (!permissionManager().hasPermission(WORK_ON_ISSUES, input.issue, ctx.getLoggedInUser())) {
            return error(ctx, "You do not have the permission to log work on issue " + input.issue.getKey() + ".");
        }
        return validateInput(ctx, input, null);
    }

    public WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext ctx, WorklogNewEstimateInputParameters params) {
        return withNewEstimate(ctx, params, validateCreate(ctx, params));
    }

    /**
     * The dispatchEvent flag is ignored here and by every other create, update and delete action
     * in this stub; in Jira, true fires an issue event for the change.
     */
    public Worklog createAndRetainRemainingEstimate(JiraServiceContext ctx, WorklogResult result, boolean dispatchEvent) {
        return create(ctx, result);
    }

    public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext ctx, WorklogResult result, boolean dispatchEvent) {
        // Only changes the issue object in memory; Jira stores the adjusted remaining estimate
        // along with the worklog.
        adjustEstimate(result.issue, -result.timeSpent);
        return create(ctx, result);
    }

    public Worklog createWithNewRemainingEstimate(JiraServiceContext ctx, WorklogNewEstimateResult result, boolean dispatchEvent) {
        // Only changes the issue object in memory; Jira stores the new remaining estimate along
        // with the worklog.
        result.issue.setEstimate(result.newEstimate);
        return create(ctx, result);
    }

    public WorklogResult validateUpdate(JiraServiceContext ctx, WorklogInputParameters params) {
        WorklogInputParametersImpl input = (WorklogInputParametersImpl) params;
        Worklog worklog = worklogManager().getById(input.worklogId);
        if (worklog == null) {
            return error(ctx, "No worklog with id " + input.worklogId + ".");
        }
        if (!mayChange(ctx.getLoggedInUser(), worklog, EDIT_OWN, EDIT_ALL)) {
            return error(ctx, "You do not have the permission to edit worklog " + worklog.getId() + ".");
        }
        return validateInput(ctx, input, worklog);
    }

    public WorklogNewEstimateResult validateUpdateWithNewEstimate(JiraServiceContext ctx, WorklogNewEstimateInputParameters params) {
        return withNewEstimate(ctx, params, validateUpdate(ctx, params));
    }

    public Worklog updateAndRetainRemainingEstimate(JiraServiceContext ctx, WorklogResult result, boolean dispatchEvent) {
        return update(result);
    }

    public Worklog updateAndAutoAdjustRemainingEstimate(JiraServiceContext ctx, WorklogResult result, boolean dispatchEvent) {
        adjustEstimate(result.worklog.getIssue(), result.worklog.getTimeSpent() - result.timeSpent);
        return update(result);
    }

    public Worklog updateWithNewRemainingEstimate(JiraServiceContext ctx, WorklogNewEstimateResult result, boolean dispatchEvent) {
        result.worklog.getIssue().setEstimate(result.newEstimate);
        return update(result);
    }

    public WorklogResult validateDelete(JiraServiceContext ctx, Long worklogId) {
        Worklog worklog = worklogManager().getById(worklogId);
        if (worklog == null) {
            return error(ctx, "No worklog with id " + worklogId + ".");
        }
        if (!mayChange(ctx.getLoggedInUser(), worklog, DELETE_OWN, DELETE_ALL)) {
            return error(ctx, "You do not have the permission to delete worklog " + worklogId + ".");
        }
        return new WorklogResult(worklog.getIssue(), worklog, worklog.getTimeSpent(), worklog.getStartDate(), worklog.getComment(),
                worklog.getGroupLevel(), worklog.getRoleLevelId());
    }

    public boolean deleteAndRetainRemainingEstimate(JiraServiceContext ctx, WorklogResult result, boolean dispatchEvent) {
        return worklogManager().delete(result.worklog);
    }

    public boolean deleteAndAutoAdjustRemainingEstimate(JiraServiceContext ctx, WorklogResult result, boolean dispatchEvent) {
        boolean deleted = worklogManager().delete(result.worklog);
        if (deleted) {
            adjustEstimate(result.worklog.getIssue(), result.worklog.getTimeSpent());
        }
        return deleted;
    }

    private WorklogResult validateInput(JiraServiceContext ctx, WorklogInputParametersImpl input, Worklog worklog) {
        Issue issue = worklog == null ? input.issue : worklog.getIssue();
        if (!ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class).isEditable(issue)) {
            return error(ctx, "Issue " + issue.getKey() + " cannot be edited in its status.");
        }
        if (input.startDate == null) {
            return error(ctx, "The start date is required.");
        }
        Long timeSpent = duration(ctx, input.timeSpent, "time spent");
        if (timeSpent == null) {
            return null;
        }
        if (timeSpent <= 0) {
            return error(ctx, "The time spent must be more than 0.");
        }
        Long roleLevelId = StringUtils.isBlank(input.roleLevelId) ? null : Long.valueOf(input.roleLevelId);
        return new WorklogResult(issue, worklog, timeSpent, input.startDate, input.comment, input.groupLevel, roleLevelId);
    }

    private WorklogNewEstimateResult withNewEstimate(JiraServiceContext ctx, WorklogInputParameters params, WorklogResult result) {
        if (result == null) {
            return null;
        }
        Long newEstimate = duration(ctx, ((WorklogInputParametersImpl) params).newEstimate, "remaining estimate");
        if (newEstimate == null) {
            return null;
        }
        if (newEstimate < 0) {
            return (WorklogNewEstimateResult) error(ctx, "The remaining estimate must not be negative.");
        }
        return new WorklogNewEstimateResult(result, newEstimate);
    }

    private Worklog create(JiraServiceContext ctx, WorklogResult result) {
        return worklogManager().create(result.issue, ctx.getLoggedInUser().getKey(), result.comment, result.startDate, result.timeSpent,
                result.groupLevel, result.roleLevelId);
    }

    private Worklog update(WorklogResult result) {
        return worklogManager().update(result.worklog, result.comment, result.startDate, result.timeSpent, result.groupLevel, result.roleLevelId);
    }

    /**
     * Changes a set remaining estimate by the amount, never below 0.
     */
    private static void adjustEstimate(Issue issue, long amount) {
        if (issue.getEstimate() != null) {
            issue.setEstimate(Math.max(0, issue.getEstimate() + amount));
        }
    }

    private Long duration(JiraServiceContext ctx, String text, String what) {
        long hoursPerDay = ComponentAccessor.getOSGiComponentInstanceOfType(TimeTrackingConfiguration.class).getHoursPerDay().longValue();
        try {
            return DateUtils.getDurationSeconds(text, hoursPerDay);
        } catch (IllegalArgumentException e) {
            error(ctx, "Invalid " + what + ": '" + text + "'.");
            return null;
        }
    }

    private boolean mayChange(User user, Worklog worklog, int ownPermission, int allPermission) {
        boolean own = user != null && user.getKey().equals(worklog.getAuthor());
        return (own && permissionManager().hasPermission(ownPermission, worklog.getIssue(), user))
                || permissionManager().hasPermission(allPermission, worklog.getIssue(), user);
    }

    private static WorklogResult error(JiraServiceContext ctx, String message) {
        ctx.getErrorCollection().addErrorMessage(message);
        return null;
    }

    private static PermissionManager permissionManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(PermissionManager.class);
    }

    private static WorklogManager worklogManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(WorklogManager.class);
    }
}
