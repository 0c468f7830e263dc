/*
 * Wraps the worklog service to update, create and delete one worklog on one issue for a resolved
 * user. A three-argument constructor or setWorklogById runs init, which checks that the validation
 * service allows editing worklogs, saves the state returned by ensureIssueIsEditable, and builds a
 * service context whose error collection every later call shares. Each operation builds input
 * parameters, validates them, checks that shared collection and then runs a service call. The
 * variant is chosen by whether the issue is internal and whether the remaining estimate is -2. Any
 * collected error reverts the issue status through the saved state and throws a RuntimeException;
 * cleanUp performs the same revert on demand.
 */
package com.pridedor.worklog;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.common.TempoStringUtils;
import com.pridedor.issue.service.IssueService;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigService;
import com.pridedor.service.workflow.TempoWorkflowService;
import com.pridedor.service.workflow.TempoWorkflowServiceImpl;
import com.pridedor.worklog.validation.WorklogValidationResult;
import com.pridedor.worklog.validation.WorklogValidationService;

import is.origo.jira.plugin.common.TempoWorklogManager;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WorklogUpdateHelper {

    private static final Logger log = Logger.getLogger(WorklogUpdateHelper.class);

    /**
     * Upper-cased key set by init; getIssue fetches the issue again by this key on every call.
     */
    private String issueKey;
    /**
     * State returned by ensureIssueIsEditable, handed back to revertIssueStatus by cleanUp and by
     * validateContext.
     */
    private TempoWorkflowServiceImpl.PreviousStateHolder oldIssueStatus;
    private Worklog worklog;
    private User user;

    private WorklogManager worklogManager;
    /**
     * Created at the end of init; nothing here clears its error collection, so an error from one
     * call also fails every later check on this helper.
     */
    private JiraServiceContext jiraServiceContext;
    private WorklogService worklogService;
    private UserManager userManager;
    private IssueService issueService;
    private TempoGlobalConfigService globalConfigService;
    private WorklogValidationService worklogValidationService;
    private PropertyService propertyService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private TempoWorkflowService tempoWorkflowService;

    /**
     * Only copies collaborators; user, issue key and context stay unset, so the worklog operations
     * need init to have run, through another constructor or setWorklogById.
     */
    public WorklogUpdateHelper(TempoWorklogManager tempoWorklogManager) {
        this.worklogManager = tempoWorklogManager.getWorklogManager();
        this.worklogService = tempoWorklogManager.getWorklogService();
        this.userManager = tempoWorklogManager.getUserManager();
        this.issueService = tempoWorklogManager.getIssueService();
        this.globalConfigService = tempoWorklogManager.getGlobalConfigService();
        this.worklogValidationService = tempoWorklogManager.getWorklogValidationService();
        this.propertyService = tempoWorklogManager.getPropertyService();
        this.jiraAuthenticationContext = tempoWorklogManager.getJiraAuthenticationContext();
        this.tempoWorkflowService = tempoWorklogManager.getTempoWorkflowService();
    }

    public WorklogUpdateHelper(TempoWorklogManager tempoWorklogManager, String issueKey, String userId) throws Exception {
        this(tempoWorklogManager);
        init(issueKey, userId);
    }

    /**
     * Uses the logged-in user's name as the user id.
     */
    public WorklogUpdateHelper(TempoWorklogManager tempoWorklogManager, String issueKey) throws Exception {
        this(tempoWorklogManager, issueKey, tempoWorklogManager.getJiraAuthenticationContext().getLoggedInUser().getName());
    }

    /**
     * Order matters: the user is resolved before validation, the issue status is touched only
     * after the permission check passes, and the context is built last so it carries the final
     * user. The lookup is skipped when a user is already set, and then userId only appears in the
     * error message.
     */
    private void init(String issueKey, String userId) throws Exception {

        if (user == null) {
            user = userManager.getUser(userId);
        }

        // Stored upper-cased, so "abc-1" is looked up as "ABC-1"; the exception message below
        // still shows the key as passed.
        setIssueKey(issueKey.toUpperCase());
        final WorklogValidationResult validation = worklogValidationService.validate(user, getIssue());
        if (!validation.isEditWorklogs()) {
            throw new Exception("User: " + userId + " does not have permission to work on issue: " + issueKey);
        }

        setOldIssueStatus(tempoWorkflowService.ensureIssueIsEditable(getIssue()));

        jiraServiceContext = new JiraServiceContextImpl(user, new SimpleErrorCollection(), jiraAuthenticationContext.getI18nHelper());
    }


    /**
     * Reverts the issue through the state saved in init; before init has run, oldIssueStatus is
     * null.
     */
    public void cleanUp() {
        tempoWorkflowService.revertIssueStatus(getIssue(), oldIssueStatus);
    }

    private void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    private Issue getIssue() {
        return issueService.getIssue(issueKey);
    }

    public void setOldIssueStatus(TempoWorkflowServiceImpl.PreviousStateHolder oldIssueStatus) {
        this.oldIssueStatus = oldIssueStatus;
    }

    public Worklog getWorklog() {
        return worklog;
    }

    public void setWorklog(Worklog worklog) {
        this.worklog = worklog;
    }

    /**
     * A null, empty or whitespace-only comment is replaced by the localized default text, filled
     * with the issue key.
     */
    private String getComment(String comment) {
        if (StringUtils.isBlank(comment)) {
            return jiraAuthenticationContext.getI18nHelper().getText("tempo.worklog.default.description.text", getIssue().getKey());
        } else {
            return comment;
        }
    }

    /**
     * Parses the id with Long.parseLong, so non-numeric input throws NumberFormatException. Only
     * when the worklog exists and no user is set yet does it set the logged-in user and init
     * against the worklog's issue. The author is passed as userId but not looked up because the
     * user is already set. The worklog is then loaded again after init.
     */
    public void setWorklogById(String worklogId) throws Exception {
        setWorklog(worklogManager.getById(Long.parseLong(worklogId)));
        if (worklog != null && user == null) {
            user = jiraAuthenticationContext.getLoggedInUser();
            init(worklog.getIssue().getKey(), worklog.getAuthor());
            setWorklog(worklogManager.getById(Long.parseLong(worklogId)));
        }
    }

    /**
     * Both durations pass through getDurationString. For internal issues the remaining estimate is
     * retained. Otherwise -2 selects auto-adjust, and any other value is sent as the new remaining
     * estimate. Every validate call is followed by validateContext, so a failed validation reverts
     * the issue status and throws before any update runs.
     */
    public void updateWorklog(Date updatedDate, String comment, long timeSpent, long remainingEstimate) {
        // A zero time spent deletes the worklog.
        if (timeSpent == 0) {
            deleteWorklog();
            return;
        }
        String remainingEstimateString = TempoWorklogManager.getDurationString(remainingEstimate);

        // Common part of the Builder for all update operations
        final WorklogInputParametersImpl.Builder builder =
                WorklogInputParametersImpl.issue(worklog.getIssue())
                        .timeSpent(TempoWorklogManager.getDurationString(timeSpent))
                        .worklogId(worklog.getId())
                        .startDate(updatedDate)
                        .comment(getComment(comment))
                        .groupLevel(worklog.getGroupLevel())
                        .roleLevelId(worklog.getRoleLevelId() == null ? null : String.valueOf(worklog.getRoleLevelId()))
                        .adjustmentAmount(remainingEstimateString);

        // The internal branch uses this result directly; the other branches validate again with
        // their own builder output.
        WorklogResult worklogResult = worklogService.validateUpdate(jiraServiceContext, builder.build());
        validateContext();
        Worklog tmpWorklog;

        if (issueService.isIssueInternal(issueKey)) {
            tmpWorklog = worklogService.updateAndRetainRemainingEstimate(jiraServiceContext, worklogResult, true);
        } else {
            // Example: -2 validates again with buildAdjustmentAmount and lets the service
            // auto-adjust; a value such as 3600 goes through getDurationString and becomes the new
            // remaining estimate.
            if (remainingEstimate == -2) {
                worklogResult = worklogService.validateUpdate(jiraServiceContext, builder.buildAdjustmentAmount());
                validateContext();
                tmpWorklog = worklogService.updateAndAutoAdjustRemainingEstimate(jiraServiceContext, worklogResult, true);
            } else {
                final WorklogNewEstimateResult worklogResultNewEst = worklogService.validateUpdateWithNewEstimate(jiraServiceContext, builder.newEstimate(remainingEstimateString).buildNewEstimate());
                validateContext();
                tmpWorklog = worklogService.updateWithNewRemainingEstimate(jiraServiceContext, worklogResultNewEst, true);
            }
        }
        setWorklogWithCheck(tmpWorklog);
    }


    /**
     * A role level id that is null, zero or negative becomes no role level. The original estimate
     * may be seeded before anything is built. The adjustment amount is added only for internal
     * issues, and the branch choice mirrors updateWorklog. On success the created worklog replaces
     * the stored one.
     */
    private void createWorklog(Date worklogDate, String comment, long timeSpent, long remainingEstimate, @Nullable String groupLevel, /* Nullable */Long roleLevelId) {
        String remainingEstimateString = TempoWorklogManager.getDurationString(remainingEstimate);

        String roleLevelStringId = null;
        if (roleLevelId != null && roleLevelId > 0L) {
            roleLevelStringId = String.valueOf(roleLevelId);
        }
        initializeOriginalEstimate(timeSpent, remainingEstimate);

        // Common part of the Builder for all create operations
        final WorklogInputParametersImpl.Builder builder = WorklogInputParametersImpl.issue(getIssue())
                .timeSpent(TempoWorklogManager.getDurationString(timeSpent))
                .startDate(worklogDate)
                .comment(getComment(comment))
                .groupLevel(groupLevel)
                .roleLevelId(roleLevelStringId)
                ;

        WorklogResult worklogResult;
        WorklogNewEstimateResult worklogResultNewEst;
        Worklog tmpWorklog;

        // Fails early if the shared context already holds errors from earlier calls.
        validateContext();
        if (issueService.isIssueInternal(issueKey)) {
            builder.adjustmentAmount(remainingEstimateString);
            worklogResult = worklogService.validateCreate(jiraServiceContext, builder.build());
            validateContext();

            tmpWorklog = worklogService.createAndRetainRemainingEstimate(jiraServiceContext, worklogResult, true);
        } else {
            if (remainingEstimate == -2L) {
                worklogResult = worklogService.validateCreate(jiraServiceContext, builder.buildAdjustmentAmount());
                validateContext();

                tmpWorklog = worklogService.createAndAutoAdjustRemainingEstimate(jiraServiceContext, worklogResult, true);
            } else {
                worklogResultNewEst = worklogService.validateCreateWithNewEstimate(jiraServiceContext, builder.newEstimate(remainingEstimateString).buildNewEstimate());
                validateContext();
                tmpWorklog = worklogService.createWithNewRemainingEstimate(jiraServiceContext, worklogResultNewEst, true);
            }
        }
        setWorklogWithCheck(tmpWorklog);
    }

    /**
     * Both branches validate the same way; internal issues retain the remaining estimate, others
     * auto-adjust it. After a successful delete, the attributes and billed hours stored under the
     * worklog's id are removed. A false result throws. The worklog field keeps the deleted
     * worklog.
     */
    public void deleteWorklog() {
        boolean deleteOK;
        WorklogResult worklogResult;
        if (issueService.isIssueInternal(issueKey)) {
            worklogResult = worklogService.validateDelete(jiraServiceContext, worklog.getId());
            validateContext();
            deleteOK = worklogService.deleteAndRetainRemainingEstimate(jiraServiceContext, worklogResult, true);
        } else {
            worklogResult = worklogService.validateDelete(jiraServiceContext, worklog.getId());
            validateContext();
            deleteOK = worklogService.deleteAndAutoAdjustRemainingEstimate(jiraServiceContext, worklogResult, true);
        }

        // Read from the stored worklog object after the service delete, so the property cleanup
        // below gets its id.
        long tmpWorklogId = worklog.getId();
        validateContext();
        if (deleteOK) {
            propertyService.deleteWorklogAttributes(tmpWorklogId);
            propertyService.deleteWorklogBilledHours(tmpWorklogId);
        } else {
            throw new RuntimeException("Error in delete worklog");
        }

    }

    /**
     * Checks again after the service call, so errors raised by the create or update itself revert
     * the issue status and throw instead of storing the result.
     */
    private void setWorklogWithCheck(Worklog tmpWorklog) {
        validateContext();
        this.setWorklog(tmpWorklog);
    }

    /**
     * Reverts the issue status before throwing; the message is built from the context user's name
     * and the collected errors.
     */
    private void validateContext() {
        if (jiraServiceContext.getErrorCollection().hasAnyErrors()) {
            tempoWorkflowService.revertIssueStatus(getIssue(), oldIssueStatus);
            throw new RuntimeException(TempoStringUtils.createErrorMsgString(jiraServiceContext.getLoggedInUser().getName(), jiraServiceContext.getErrorCollection()));
        }
    }

    /**
     * Keeps the stored worklog's date and comment and passes -2, so non-internal issues
     * auto-adjust the remaining estimate; a timeSpent of 0 deletes the worklog.
     */
    public void updateWorklog(long timeSpent) {
        updateWorklog(worklog.getStartDate(), worklog.getComment(), timeSpent, -2L);
    }

    /**
     * Copies date, comment, group level and role level from oldWorklog into a new worklog on this
     * helper's issue.
     */
    public void createNewWorklog(long timeSpent, long remainingEstimate, Worklog oldWorklog) {
        createWorklog(oldWorklog.getStartDate(), oldWorklog.getComment(), timeSpent, remainingEstimate, oldWorklog.getGroupLevel(), oldWorklog.getRoleLevelId());
    }

    /**
     * Public entry point that creates the worklog with no group level.
     */
    public void createWorklog(Date worklogDate, String comment, long timeSpent, long remainingEstimate, Long roleLevelId) {
        createWorklog(worklogDate, comment, timeSpent, remainingEstimate, null, roleLevelId);
    }

    /**
     * A negative remaining estimate counts as 0 in the sum below. The original estimate is set
     * only when the issue has neither an original nor a remaining estimate, the global config does
     * not make the remaining estimate optional, and the issue is not internal. Example: timeSpent
     * 3600 with remainingEstimate -2 gives 3600 + 0 = 3600.
     */
    private void initializeOriginalEstimate(long timeSpent, long remainingEstimate) {
        if (remainingEstimate < 0) {
            log.debug("Error in remainingEstimate < 0, issue " + issueKey + ".  Remaining changed to 0");
            remainingEstimate = 0;
        }

        Issue issue = getIssue();

        if (issue.getOriginalEstimate() == null && issue.getEstimate() == null && !globalConfigService.isRemainingEstimateOptional() && !issueService.isIssueInternal(issue.getKey())) {
            issueService.setOriginalEstimate(user, issue, timeSpent + remainingEstimate);
        }
    }
}
