/*
 * Turns a query's raw worklog entities into display rows, one per worklog with positive time, plus
 * optional placeholder rows for extra issues that have no worklogs. The constructor gathers shared
 * state from the query and sets the reporting parts it needs; get() then works out the day span,
 * groups the worklogs by issue and then by date, and builds each row. While building a row it
 * checks permissions, account, staff id and external-export data to decide validity, status and
 * edit rights. The private helpers load issues the searcher missed, default missing timestamps and
 * read billed time from worklog properties.
 */
package com.pridedor.core.tql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.TempoServiceFactory;
import com.pridedor.account.AccountCell;
import com.pridedor.account.AccountModel;
import com.pridedor.core.Day;
import com.pridedor.core.DaySpan;
import com.pridedor.issue.service.IssueServiceImpl;
import com.pridedor.view.Context;
import com.pridedor.worklog.GenericReport;
import com.pridedor.worklog.validation.WorklogValidationResult;

import is.origo.jira.model.TempoWorklog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.input.SAXBuilder;
import org.ofbiz.core.entity.GenericValue;

public class WorklogResult {
    /**
     * Per-instance logger; get() writes elapsed-time debug lines through it at fixed points.
     */
    private final Logger log = Logger.getLogger(getClass());
    private TempoServiceFactory factory;
    private Query query;
    private Context context;
    /**
     * Every worklog entity passed in; genericReport wraps the same list to work out the date range
     * and the grouping by issue.
     */
    private List<GenericValue> worklogs;
    private GenericReport genericReport;
    private CustomField accountCustomField;
    /**
     * The parser and date format stay null unless the query filters invalid worklogs or uses
     * external hours; get() hands them to each TempoWorklog and reads the previous export only
     * when the parser exists.
     */
    private SAXBuilder saxBuilder;
    private SimpleDateFormat sdf;
    /**
     * Keyed by the author key that query.getCompatibleAuthor returns; a missing entry leaves the
     * row with no staff id and so makes it invalid.
     */
    private Map<String, UserResult> userResults;
    /**
     * Issues to list even without worklogs; get() adds only those not already keyed in the grouped
     * worklogs.
     */
    private Set<Issue> extraIssues;

    public WorklogResult(Query query, Map<String, UserResult> userResults, List<GenericValue> worklogs) {
        this.query = query;
        this.factory = query.getFactory();
        this.context = query.getContext();
        this.userResults = userResults;
        this.extraIssues = query.getExtraIssues();

        if (query.isFilterInvalid() || query.isUseExternalHours()) {
            this.saxBuilder = new SAXBuilder(false);
            this.sdf = new SimpleDateFormat("yyyy-MM-dd");
        }

        this.worklogs = worklogs;
        this.genericReport = new GenericReport(worklogs);
        
        // With no account custom field, the context's expenditure key is turned off, which in
        // get() makes both the account-valid and account-in-project checks pass for every worklog.
        this.accountCustomField = factory.getAccountCustomFieldManager().getAccountCustomField();
        if (this.accountCustomField == null) {
            context.setExpenditureKeyEnabled(false);
        }
    }
    public List<Row> get() {
    	long startTime = System.currentTimeMillis();
        log.debug("055.03.02.02.01 - " + (System.currentTimeMillis() - startTime));
        User loggedInUser = factory.getAuthContext().getLoggedInUser();
        List<Row> rows = Lists.newArrayList();
        DaySpan daySpan = query.getSpan();
        // When the query gives no span, it is built from the earliest and latest worklog dates;
        // e.g. dates on the 3rd, 1st and 5th give a span from the 1st to the 5th.
        if (daySpan == null && worklogs.size() > 0) {
            Date firstWorklogDate = null;
            Date lastWorklogDate = null;
            for (Date worklogDate : genericReport.groupByDate().keySet()) {
            	if (firstWorklogDate == null) {
            		firstWorklogDate = worklogDate;
            		lastWorklogDate = worklogDate;
            	}
            	else {
	                if (firstWorklogDate.after(worklogDate)) {
	                	firstWorklogDate = worklogDate;
	                }
	                if (lastWorklogDate.before(worklogDate)) {
	                	lastWorklogDate = worklogDate;
	                }
            	}
            }
            daySpan = new DaySpan(factory, firstWorklogDate, lastWorklogDate);
        }
        log.debug("055.03.02.02.02 - " + (System.currentTimeMillis() - startTime));

        // Issue ids come only from worklogs that pass the query's issue filter, so filtered-out
        // issues get no rows and don't count toward the extra-issue limit.
        ListMultimap<Long, GenericValue> worklogsByIssue = genericReport.groupByIssue(query.getIssueFilter());
        log.debug("055.03.02.02.03 - " + (System.currentTimeMillis() - startTime));

        Map<String, AccountModel> accountMap = factory.getAccountImportManager().getAccountMap();
        log.debug("055.03.02.02.04 - " + (System.currentTimeMillis() - startTime) + " issue ids: " + worklogsByIssue.keySet());
        for (Issue issue : getIssues(worklogsByIssue.keySet())) {
            String issueSummary = issue.getSummary();
            String issueKey = issue.getKey();
            String issueType = issue.getIssueTypeObject().getName();
            boolean closed = IssueServiceImpl.isIssueClosedOrResolved(issue);
            boolean internal = factory.getIssueService().isIssueInternal(issue.getKey());
            // -1 marks an issue with no original or remaining estimate, since the row stores a
            // primitive long.
            long originalEstimate = issue.getOriginalEstimate() == null ? -1L : issue.getOriginalEstimate();
            long remainingEstimate = issue.getEstimate() == null ? -1L : issue.getEstimate();
            boolean canBrowse = factory.getPermissionManager().hasPermission(10, issue, context.getUser());
            boolean canWork = factory.getPermissionManager().hasPermission(20, issue, context.getUser());
            // By operator precedence this is canBrowse || (internal && canWork).
            boolean issuePermission = canBrowse || internal && canWork;
            boolean issueValid = factory.getIssueService().doHoursGoToAccountingSystem(issue);
            boolean hasEditOwnWorklogsPermission = factory.getPermissionManager().hasPermission(40, issue, loggedInUser);
            boolean hasEditAllWorklogsPermission = factory.getPermissionManager().hasPermission(41, issue, loggedInUser);
            boolean hasDeleteOwnWorklogsPermission = factory.getPermissionManager().hasPermission(42, issue, loggedInUser);
            boolean hasDeleteAllWorklogsPermission = factory.getPermissionManager().hasPermission(43, issue, loggedInUser);
            // Logging is allowed either when the issue service reports the issue editable or when
            // the global config allows logging on non-editable issues.
            boolean issueIsEditable = factory.getIssueService().isEditable(issue) || factory.getGlobalConfig().isAllowLoggingOnNotEditableIssue();

            // The issue-level account key is the fallback for any worklog on this issue that has
            // no account attribute of its own.
            String issueAccountKey = null;
            if (accountCustomField != null) {
                Object accountCustomFieldObject = issue.getCustomFieldValue(accountCustomField);
                if (accountCustomFieldObject != null) {
                    issueAccountKey = accountCustomFieldObject.toString();
                }
            }

            List<GenericValue> issueWorklogs = worklogsByIssue.get(issue.getId());
            // Grouping this issue's worklogs by date lets the day loop below emit rows ordered by
            // issue and then by day within the span.
            ListMultimap<Date, GenericValue> issueWorklogsByDate = new GenericReport(issueWorklogs).groupByDate();

            // Only dates inside the span are looked up, so worklogs dated outside a span the query
            // gives produce no rows.
            for (Day day : daySpan.getDays()) {
                List<GenericValue> dateWorklogs = issueWorklogsByDate.get(day.getDate());
                for (GenericValue worklog : dateWorklogs) {
                    long id = worklog.getLong("id");
                    Map<String, GenericValue> worklogProperties = factory.getPropertyService().getAllWorklogProperties(id);
                    Map<String, String> worklogAttributes = factory.getWorklogAttributeService().getWorklogAttributes(id);
                    String worklogAccountKey = factory.getWorklogAttributeService().getAccountAttributeValue(worklogAttributes);
                    if (worklogAccountKey == null) {
                        worklogAccountKey = issueAccountKey;
                    }

                    // With an expenditure filter set, worklogs whose account key (own or
                    // inherited) is not in the filter are dropped before any row work.
                    if (query.getExpenditureFilter() != null && !query.getExpenditureFilter().contains(worklogAccountKey)) {
                        continue;
                    }

                    Date date = worklog.getTimestamp("startdate");
                    long seconds = worklog.getLong("timeworked");
                    String comment = worklog.getString("body");
                    String author = worklog.getString("author");
                    Date created = getSafeDate(worklog.getTimestamp("created"));
                    Date updated = getSafeDate(worklog.getTimestamp("updated"));
                    long billed = getBilledWorklogHours(worklogProperties, seconds);
                    // An export worklog is built for every worklog, with a null parser and format
                    // when external handling is off.
                    TempoWorklog exportWorklog = new TempoWorklog(saxBuilder, sdf, factory.getGlobalConfig().isExportBilledHours(), null, false);
                    if (saxBuilder != null) {
                        String previousExport = factory.getPropertyService().getAttribute(worklogProperties, "Tempo.PreviousExternalExport");
                        exportWorklog.setRawPreviousExport(previousExport);
                    }

                    // An unknown author gives a null userResult, so staff id and initials are null
                    // and staffValid is false.
                    UserResult userResult = userResults.get(query.getCompatibleAuthor(author));
                    String staffId = userResult == null ? null : userResult.getStaffId();
                    String initials = userResult == null ? null : userResult.getInitials();
                    boolean accountInProject = !context.isExpenditureKeyEnabled() || factory.getAccountImportManager().isAccountInProject(worklogAccountKey, issue.getProjectObject().getKey());
                    boolean accountValid = !context.isExpenditureKeyEnabled() || StringUtils.isNotEmpty(worklogAccountKey);
                    boolean staffValid = StringUtils.isNotEmpty(staffId);
                    // A failed issue check is retried with the extra true argument, and only when
                    // the account part is valid.
                    if (!issueValid && accountValid) {
                        issueValid = factory.getIssueService().doHoursGoToAccountingSystem(issue, true);
                    }
                    // All five conditions must hold; e.g. a worklog with a staff id and an
                    // account, on an issue that goes to accounting, but whose account is not in
                    // the project, is invalid.
                    boolean valid = accountValid && staffValid && issueValid && !exportWorklog.isExternalError() && accountInProject;

                    // In invalid-only mode, valid worklogs are skipped, so only invalid ones reach
                    // the rows.
                    if (query.isFilterInvalid() && valid) {
                        continue;
                    }
                    long external = 0L;
                    if (exportWorklog != null) {
                        // External hours become whole seconds by truncation; e.g. 1.5 hours gives
                        // 5400 and 0.0001 hours gives 0.
                        external = (long) (exportWorklog.getExternalHours() * (60L * 60L));
                    }

                    // Worklogs with zero or negative time still pass every filter above but
                    // produce no row.
                    if (seconds > 0L) {
                        ActivityCell activity = factory.getProjectService().getActivity(query.getContext(), userResult, issue);
                        Row row = new Row();
                        row.setValue("type", "worklog");
                        row.setValue("id", id);
                        row.setValue("worked", seconds);
                        row.setValue("date", date);
                        row.setValue("comment", comment);
                        row.setValue("user", userResult);
                        row.setValue("author", userResult == null ? null : userResult.getUserKey());
                        row.setValue("staffId", staffId);
                        row.setValue("initials", initials);
                        row.setValue("created", created);
                        row.setValue("updated", updated);
                        row.setValue("originalEstimate", originalEstimate);
                        row.setValue("remainingEstimate", remainingEstimate);
                        row.setValue("billed", billed);
                        row.setValue("external", external);
                        row.setValue("export_worklog", exportWorklog);
                        row.setValue("external_hours", exportWorklog.getExternalHours());
                        row.setValue("internal", internal);
                        row.setValue("permission", issuePermission);
                        row.setValue("valid", valid);
                        row.setValue("issue", new IssueCell(issue, valid, userResult, canBrowse));
                        row.setValue("project", activity.getProject());
                        row.setValue("version", activity.getVersion());
                        row.setValue("component", activity.getComponent());
                        row.setValue("activity", activity);
                        boolean startTimeEnabled = factory.getGlobalConfig().isLogWorkWithStartTime();
                        row.setValue("dateFormated", factory.getLocalizationService().formatDefault(date, startTimeEnabled));
                        row.setValue("createdFormated", factory.getLocalizationService().getUserLocalDateFormatted(loggedInUser, created));
                        row.setValue("updatedFormated", factory.getLocalizationService().getUserLocalDateFormatted(loggedInUser, updated));
                        row.setValue("day", day);
                        row.setValue("closed", closed);
                        row.setValue("issueKey", issueKey);
                        row.setValue("issueSummary", issueSummary);
                        row.setValue("issueType", issueType);
                        
                        // Status takes the first failing check in the order issue, staff, missing
                        // account, account not in project; otherwise it is the export result, and
                        // an empty string when that is null.
                        String status = null;
                        if (!issueValid) {
                            status = "tempo.worklogs.invalid.reason.issue_expression";
                        } else if (!staffValid) {
                            status = "tempo.worklogs.invalid.reason.staff_id";
                        } else if (!accountValid) {
                            status = "tempo.worklogs.invalid.reason.account.missing";
                        } else if (!accountInProject) {
                            status = "tempo.worklogs.invalid.reason.account.not.in.project";
                        } else if (exportWorklog != null) {
                            row.setValue("external_result", exportWorklog.getExternalResult());
                            status = exportWorklog.getExternalResult();
                        }
                        if (status == null) {
                            status = "";
                        }
                        row.setValue("status", status);

                        // Own-worklog edit rights need an editable issue, a logged-in user equal
                        // to the worklog's user and the edit-own permission on the issue.
                        boolean userCanEditOwnWorklogs = issueIsEditable && loggedInUser != null && userResult != null && loggedInUser.equals(userResult.getUser()) && hasEditOwnWorklogsPermission;
                        boolean userCanEditWorklogs = userCanEditOwnWorklogs || context.isAdmin() && hasEditAllWorklogsPermission;
                        boolean adminCanLogWork = factory.getGlobalConfig().isAdminCanLogWork();
                        // Hour editing differs from general edit rights: an admin with the
                        // edit-all permission may edit hours only when the global config lets
                        // admins log work.
                        boolean userCanEditWorklogHours = userCanEditOwnWorklogs || (adminCanLogWork && context.isAdmin() && hasEditAllWorklogsPermission);
                        boolean userCanDeleteWorklogHours = hasDeleteOwnWorklogsPermission;
                        
                        // Delete rights start as the delete-own permission and switch to
                        // delete-all only when both users are known and their names differ; if
                        // either user is missing, delete-own stays.
                        if (loggedInUser != null && userResult != null && userResult.getUser() != null && !loggedInUser.getName().equals(userResult.getUser().getName())) {
                        	userCanDeleteWorklogHours = hasDeleteAllWorklogsPermission;                        	
                        }
                        
                        // The validation result feeds only the validity flag of the WorklogCell;
                        // the row's own "valid" value above is unaffected.
                        WorklogValidationResult valResult = factory.getWorklogValidationService().validate(loggedInUser, issue, userResult == null ? null : userResult.getUser(), row.getDate("date"), internal, userCanEditWorklogs, context.isAdmin(), userResult == null ? null : userResult.getTimesheetStatuses());
                        WorklogCell worklogCellObject = new WorklogCell(issue, id, row, worklogAttributes, worklogAccountKey, valResult.isValid(), userCanEditWorklogHours, userCanDeleteWorklogHours, canBrowse, factory.getAuthContext());
                        row.setValue("worklog", worklogCellObject);
                        row.setValue("entity", worklogCellObject);
                        // An account cell is added only when the key resolves in the imported
                        // account map; unknown keys leave "account" unset.
                        if (worklogAccountKey != null) {
                            AccountModel account = accountMap.get(worklogAccountKey);
                            if (account != null) {
                                row.setValue("account", new AccountCell(account));
                            }
                        }

                        rows.add(row);
                    }
                }
            }
        }
        log.debug("055.03.02.02.05 - " + (System.currentTimeMillis() - startTime));
        if (extraIssues != null) {
            // Extra-issue rows are built for the context's view user rather than for any worklog
            // author.
            UserResult userResult = userResults.get(UserCompatibilityHelper.getKeyForUser(context.getViewUser()));
            Set<Issue> issuesToAdd = Sets.newHashSet();
            for (Issue extraIssue : extraIssues){
                if (!worklogsByIssue.containsKey(extraIssue.getId())) {
                	issuesToAdd.add(extraIssue);
                }
            }
            
            // The limit counts distinct worklog issues plus new extra issues; when it is exceeded,
            // one too_large row is added in place of all extra rows, and its value holds only the
            // extra-issue count.
            if (worklogsByIssue.keySet().size() + issuesToAdd.size() > Query.MAX_ISSUES_IN_FILTER) {
                Row row = new Row();
                row.setValue("type", "too_large");
                row.setValue("permission", true);
                row.setValue("too_large", true);
                row.setValue("too_large_value", (long) (issuesToAdd.size()));
                rows.add(row);
            }
            else {                	
	            for (Issue extraIssue : issuesToAdd) {                
	                ActivityCell activity = factory.getProjectService().getActivity(query.getContext(), userResult, extraIssue);
                    boolean closed = IssueServiceImpl.isIssueClosedOrResolved(extraIssue);
	                // These placeholder rows have no "type", time or validity values; they carry
	                // issue, activity, closed and permission data only.
	                Row row = new Row();
	                row.setValue("issue", new IssueCell(extraIssue, true, userResult, factory.getPermissionManager().hasPermission(10, extraIssue, loggedInUser)));
	                row.setValue("project", activity.getProject());
	                row.setValue("version", activity.getVersion());
	                row.setValue("component", activity.getComponent());
	                row.setValue("activity", activity);
	                row.setValue("closed", closed);
	                row.setValue("permission", true);
	                rows.add(row);
	            }
            }	            
        }
        log.debug("055.03.02.02.06 - " + (System.currentTimeMillis() - startTime));
        return rows;
    }

    /**
     * Falls back to the current date when the timestamp is missing.
     * 
     * @param worklogTimestamp
     * @return	returns a non-null date
     */
    private Date getSafeDate(Timestamp worklogTimestamp) {
    	if(worklogTimestamp == null)
    		return new Date();
    	
        // Only the millisecond value is carried into a plain Date.
        return new Date(worklogTimestamp.getTime());
    }

    private List<Issue> getIssues(Set<Long> issueIds) {
        // Ids the searcher does not return are fetched one by one from the issue manager; ids
        // found by neither are dropped, so they yield no rows.
        List<Issue> issues = factory.getIssueService().getIssues(issueIds);
        Set<Long> missingIssues = Sets.newHashSet(issueIds);
        for (Issue issue : issues) {
            missingIssues.remove(issue.getId());
        }
        for (Long issueId : missingIssues) {
            log.debug("Issue (" + issueId + ") not found by searcher - fetching it directly");
            Issue issue = factory.getIssueManager().getIssueObject(issueId);
            if (issue != null) {
                issues.add(issue);
            }
        }
        return issues;
    }

    /**
     * Reads the billed value as a whole number and returns it unchanged; when the property is
     * missing, or its value is null or not numeric, the worked seconds passed in are returned
     * instead; e.g. no property and 3600 worked gives 3600.
     */
    private long getBilledWorklogHours(Map<String, GenericValue> worklogProperties, long worklogHours) {
        GenericValue billed = worklogProperties.get("Tempo.WorklogBilledHours");
        if (billed != null) {
            try {
                return Long.valueOf(billed.getString("propertyValue"));
            } catch (NumberFormatException e) {
                // A parse failure is logged and not thrown, so one bad property cannot stop the
                // report.
                log.error("Could not parse billed hours: " + billed);
                return worklogHours;
            }
        }
        return worklogHours;
    }

}
