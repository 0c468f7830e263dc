/*
 * Serves one board of worklogs for a context, offering timesheet, calendar, report and
 * worklog-list views, their print forms, and an Excel export. Each public do* entry sets
 * boardViewType first, then calls doExecute. doExecute builds a Context from request parameters
 * and user preferences, resolves the period, reads global config, asks the subclass for its
 * context model and query, and runs the search. On "success" the entry groups or sorts the result,
 * builds menus and, for report and worklog views, a ReportTable, then runs doPostProcess and
 * returns its own result name; any other result is passed through unchanged. The show* flags are
 * shared state: setFieldFilters and getViewsForWorklogs write them, and the filter menus and
 * addOptionalColumns read them, so those writers must run before the table is built.
 */
package com.pridedor.view.board;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Day;
import com.pridedor.core.Period;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.ProjectResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.core.tql.SortedResult;
import com.pridedor.core.view.api.IsJira6;
import com.pridedor.issue.service.IssueService;
import com.pridedor.report.ReportTable;
import com.pridedor.team.api.Team;
import com.pridedor.view.Action;
import com.pridedor.view.Actions;
import com.pridedor.view.AddButton;
import com.pridedor.view.Column;
import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;
import com.pridedor.view.FilterAction;
import com.pridedor.view.Status;
import com.pridedor.view.TempoForm;
import com.pridedor.view.TempoWebActionSupport;
import com.pridedor.view.UserPreferencesImpl;
import com.pridedor.view.ViewType;
import com.pridedor.view.excel.ExcelView;

import is.origo.jira.plugin.admin.configuration.model.WorklogAttribute;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Abstract board action parameterised by the context model type its subclass builds. Subclasses
 * supply the query, the grouping for each view and the report's leading columns, and may override
 * the hooks that return null or false here.
 */
public abstract class TempoViewAction<C extends ContextModel> extends TempoWebActionSupport {

    /**
     * Set to true only by doTimesheetPrint; no other entry in this class changes it, so it stays
     * false everywhere else.
     */
    public boolean isPrintable() {
		return printable;
	}

	/**
	 * getPath puts the constant names into URLs verbatim, for example "!reportPrint.jspa", so
	 * renaming a constant changes the action URL it maps to.
	 */
	public enum BoardViewType {
	    timesheet, report, worklogs, excel, calendar, reportPrint, worklogsPrint, calendarPrint, timesheetPrint 
	}

	/**
	 * Each show flag is paired with the string used both as its request parameter or preference
	 * key and as the column field. Worked and initials start shown and the rest start hidden until
	 * setFieldFilters or getViewsForWorklogs overwrites them.
	 */
	private boolean  showWorked = true;
	public static final String WORKED = "worked";
	private boolean  showBilled = false;
	public static final String BILLED = "billed";
	private boolean  showPlanned = false;
	public static final String PLANNED = "planned";
	private boolean  showAccount = false;
	public static final String ACCOUNT = "account";
	private boolean  showExternal = false;
	public static final String EXTERNAL = "external";
    private boolean  showOriginalEstimate = false;
    public static final String ORIGINAL_ESTIMATE = "originalEstimate";
    private boolean  showRemainingEstimate = false;
    public static final String REMAINING_ESTIMATE = "remainingEstimate";
	private boolean  showInitials = true;
    /**
     * Created, updated and status have no initializer, so they stay false until
     * getViewsForWorklogs sets them; that only happens in worklog views.
     */
    private boolean showCreated;
	public static final String CREATED = "created";
    private boolean showUpdated;
	public static final String UPDATED = "updated";
	private boolean showStatus;
	public static final String STATUS = "status";

	/**
	 * Both billing permissions are loaded from global config in doExecute and combined in
	 * isBillingEnabled.
	 */
	private boolean  adminCanChangeBilledHours = false;
	
	private boolean  userCanChangeBilledHours = false;
	
	/**
	 * Computed in doExecute and passed both to the context's edit flag and to the add button.
	 */
	private boolean  userCanEditWorklogHours;
	
	private String filterName;

	/**
	 * The four date fields below are all derived in doExecute from the same start date: the
	 * selected day in a day view, otherwise the user's today.
	 */
	private Day weekDay;
	
	private String selectedDate;

	private Date startDate;
	
	private String selectedEndDate;
	
    private DateTimeFormatter dmyDateFormatter;

    private boolean printable;

	/**
	 * Board types offered by getViewTypes; the two extra constructor flags on some entries are
	 * passed through as they stand.
	 */
	public static ViewType USER_BOARD = new ViewType("TempoUserBoard", "tempo.user");
	public static ViewType PROJECT_BOARD = new ViewType("TempoProjectBoard", "tempo.projects.project");
	public static ViewType TEAM_BOARD = new ViewType("TempoTeamBoard", "tempo.teams.team", true, true);
	public static ViewType ACCOUNT_BOARD = new ViewType("TempoAccountBoard", "tempo.accounts.account", false, false);
	public static ViewType SEARCH_BOARD = new ViewType("TempoSearchBoard", "tempo.advanced", false, false);
	public static ViewType ISSUE_BOARD = new ViewType("TempoIssueBoard", "tempo.issues.issue");

	/**
	 * These fields hold the results of one request; each stays null until the entry that fills it
	 * has run, so templates only see the ones their view sets.
	 */
	private Period period;
    private C contextModel;
    private BoardViewType boardViewType;
    private Result searchResult;
    private GroupResult groupResult;
    private SortedResult sortedResult;
    private Map<Long, ProjectResult> projectResults;
    private List<Status> statuses;
    private Actions actions;
    private List<Actions> views;
    private AddButton addButton;
    private AddButton planButton;
    private List<TempoForm> planPanels;
    private List<TempoForm> panelForms;
	/**
	 * A linked map, so attribute columns and lists keep the order in which the context returned
	 * the attributes.
	 */
	private Map<String, WorklogAttribute> enabledAttributes;
	private boolean planWorkflowEnabled;
	private ReportTable reportTable;

    private List<WorklogAttribute> worklogAttributes;



    /**
     * The calendar resource is picked by locale language, so a user with language "de" gets
     * "jira.webresources:calendar-de" in addition to the base calendar resource.
     */
    public TempoViewAction(TempoServiceFactory factory, JiraAuthenticationContext authContext, WebResourceManager webResourceManager) {
        super(factory, authContext, webResourceManager);
        webResourceManager.requireResource("jira.webresources:autocomplete");
        webResourceManager.requireResource("jira.webresources:calendar");
        webResourceManager.requireResource("jira.webresources:calendar-"+getLocale().getLanguage());
        webResourceManager.requireResource("is.origo.jira.tempo-plugin:tempo-global");
        webResourceManager.requireResource("is.origo.jira.tempo-plugin:tempo-report-resource");
    }

    /**
     * Runs the shared search, sorts it like the worklog list, builds a workbook and stores it in
     * the HTTP session under two attribute names before redirecting to the servlet path.
     * setFieldFilters forces external hours on for this view type.
     */
    public String doExcel() throws Exception {
        boardViewType = BoardViewType.excel;
        String success = doExecute();
        if ("success".equals(success)) {
            // The preference key includes the model alias, so each board remembers its own sort;
            // with no parameter or preference the defaults are descending by updated date.
            String order = context.getParamOrPreference("order", "worklogs_order_"+contextModel.getAlias(), "DESC");
            String field = context.getParamOrPreference("field", "worklogs_field_"+contextModel.getAlias(), UPDATED);
            sortedResult = searchResult.orderBy(field, order);

            HSSFWorkbook wb = new ExcelView(getFactory(), period, sortedResult).toHSSFWorkbook();
            
            HttpSession session = getCurrentSession(true);
            session.setAttribute("tempoExcelWorkbook", wb);
            // File name is the header, " - ", the period's current view and ".xls"; for header H
            // and view V it is "H - V.xls".
            session.setAttribute("tempoExcelWorkbookFileName", contextModel.getHeader() + " - " + getPeriod().getCurrentView() + ".xls");

            return getRedirect("/plugins/servlet/tempo-getWorklogExcel/");
        } else {
            return success;
        }
    }

	/**
	 * Returns null when no request is bound to the current thread; with create true the servlet
	 * API makes a new session if none exists.
	 */
	private HttpSession getCurrentSession(boolean create) {
		HttpServletRequest request = ExecutingHttpRequest.get();
		if (request == null) {
			return null;
		} else {
			return request.getSession(create);
		}
	}

    /**
     * Builds the menu with the printable link first and any extra subclass views after it.
     * getViewsForTimesheet is called twice, so an override should return the same thing on each
     * call.
     */
    public String doTimesheet() throws Exception {
        boardViewType = BoardViewType.timesheet;
        String success = doExecute();
        if ("success".equals(success)) {
            groupResult = groupResultForTimesheet(searchResult, contextModel, context);
            views = Lists.newArrayList();
            views.add(getPrintableAction(BoardViewType.timesheet));
            if (getViewsForTimesheet(context, contextModel) != null) {
                views.addAll(getViewsForTimesheet(context, contextModel));
            }
            doPostProcess();
            return "timesheet";
        } else {
            return success;
        }
    }

    public String doTimesheetPrint() throws Exception {
    	// Set before doExecute, so anything doExecute or the subclass reads during the request
    	// already sees the print mode.
    	printable = true;
        boardViewType = BoardViewType.timesheetPrint;
        String success = doExecute();
        if ("success".equals(success)) {
            groupResult = groupResultForTimesheet(searchResult, contextModel, context);
            doPostProcess();
            return "timesheetprint";
        } else {
            return success;
        }
    }

    /**
     * The context actions go before the printable link, and both groups get the "last aui-last"
     * class; the context group is only added when the hook returns non-null.
     */
    public String doCalendar() throws Exception {
        boardViewType = BoardViewType.calendar;
        String success = doExecute();

        if ("success".equals(success)) {
            groupResult = groupResultForCalendar(searchResult, contextModel, context);
            views = Lists.newArrayList();
            List<Action> contextActions = getContextActions(context, contextModel);
            if (contextActions != null) {
                views.add(Actions.views(contextActions, "last aui-last"));
            }
            views.add(getPrintableAction(BoardViewType.calendar));
            doPostProcess();
            return "calendar";
        } else {
            return success;
        }
    }

    /**
     * Same grouping as the calendar view but without menus, returning "calendarprint" on success.
     */
    public String doCalendarPrint() throws Exception {
        boardViewType = BoardViewType.calendarPrint;
        String success = doExecute();

        if ("success".equals(success)) {
            groupResult = groupResultForCalendar(searchResult, contextModel, context);
            doPostProcess();
        } 
        return "success".equals(success) ? "calendarprint" : success;
    }

    /**
     * populateEnabledAttributes must run before getViewsForReports, because getAttributeActions
     * marks each attribute filter as checked by looking it up in the enabled map, which is null
     * before the first fill.
     */
    public String doReport() throws Exception {
        boardViewType = BoardViewType.report;
        String success = doExecute();
        log.debug("doExecute done");
        if ("success".equals(success)) {
            populateEnabledAttributes();
            views = getViewsForReports();
            populateReportTable();
            log.debug("populateReport done!!!");
            doPostProcess();
            log.debug("postprocess done");
            return "report";
        } else {
            return success;
        }
    }

    /**
     * Skips the menus; populateReportTable fills the enabled attributes itself, so the table still
     * gets its attribute columns.
     */
    public String doReportPrint() throws Exception {
        boardViewType = BoardViewType.reportPrint;
        String success = doExecute();
        if ("success".equals(success)) {
        	populateReportTable();
            doPostProcess();
        }
        return "success".equals(success) ? "reportprint" : success;
    }

    /**
     * Groups the result, refreshes the enabled attributes, adds the report or worklog leading
     * columns and then the optional ones. The builder gets the number of enabled attributes; with
     * none enabled it is 0.
     */
    private void populateReportTable() {
		groupResult = groupResultForReport(searchResult, contextModel, context);
        populateEnabledAttributes();

        ReportTable.Builder tableBuilder = new ReportTable.Builder();
        if (isReportView()) {
			buildTableForReports(tableBuilder, contextModel);
        } else {
        	buildTableForWorklogs(tableBuilder);
        }
        addOptionalColumns(tableBuilder);
    	reportTable = tableBuilder.build(getEnabledAttributes().size());
	}
    
    /**
     * Column order is description, an empty column, the enabled standard sums, the attribute
     * columns, the created, updated and status dates, and a final empty column. Columns are
     * sortable only in worklog views.
     */
    private void addOptionalColumns(final ReportTable.Builder tableBuilder) {
        boolean sortable = isWorklogsView();
        tableBuilder.addColumn(new Column("tempo.fields.description", "comment", sortable));
        tableBuilder.addEmptyColumn();
        if (isShowInitials()) {
            tableBuilder.addColumn(new Column("tempo.billingReport.header.initials", "initials", sortable));
        }
        if (isShowAccount()) {
            // showAccount is only set true in setFieldFilters when the account custom field
            // exists, so getName is only reached with a field present.
            tableBuilder.addColumn(new Column(getFactory().getAccountCustomFieldManager().getAccountCustomField().getName(), ACCOUNT, sortable));
        }
        if (isShowOriginalEstimate()) {
            tableBuilder.addColumn(new Column("tempo.sum.original.estimate", ORIGINAL_ESTIMATE, "right", sortable));
        }
        if (isShowRemainingEstimate()) {
            tableBuilder.addColumn(new Column("tempo.sum.remaining.estimate", REMAINING_ESTIMATE, "right", sortable));
        }
        if (isShowPlanned()) {
            tableBuilder.addColumn(new Column("tempo.sum.planned", PLANNED, "right", sortable));
        }
        if (isShowWorked()) {
            tableBuilder.addColumn(new Column("tempo.sum.worked", WORKED, "right", sortable));
        }
        if (isShowBilled()) {
            tableBuilder.addColumn(new Column("tempo.sum.billed", BILLED, "right", sortable));
        }
        if (isShowExternal()) {
            tableBuilder.addColumn(new Column("tempo.sum.external", EXTERNAL, "right", sortable));
        }

        // Attribute columns are never sortable and follow the enabled map's order, between the
        // external and the created columns.
        for (WorklogAttribute attribute:enabledAttributes.values()) {
            tableBuilder.addColumn(new Column(attribute.getName(), attribute.getKey(), false));
        }

        if (isShowCreated()) {
            tableBuilder.addColumn(new Column("tempo.report.label.createdDate", CREATED, sortable));
        }
        if (isShowUpdated()) {
            tableBuilder.addColumn(new Column("tempo.report.label.updatedDate", UPDATED, sortable));
        }
        if (isShowStatus()) {
            tableBuilder.addColumn(new Column("tempo.report.label.status", STATUS, sortable));
        }

        tableBuilder.addEmptyColumn();
        
	}

	/**
	 * Leading columns for worklog views: issue type, key, summary and date. Report views get
	 * theirs from the subclass instead.
	 */
	private void buildTableForWorklogs(final ReportTable.Builder tableBuilder) {
		tableBuilder.addColumn(new Column("tempo.timesheet.header.t", "issueType"))
        .addColumn(new Column("tempo.fields.key", "issueKey"))
        .addColumn(new Column("tempo.timesheet.header.summary", "issueSummary"))
        .addColumn(new Column("tempo.fields.date", "date", "header-date"));
	}

	/**
	 * An attribute is enabled when parameter or preference "show_worklog_attribute:<key>" parses
	 * as true. Boolean.valueOf ignores case, so "TRUE" enables it and any other text, or the
	 * "false" default, leaves it off. A null or empty attribute list yields an empty map, not
	 * null.
	 */
	private void populateEnabledAttributes() {
        List<WorklogAttribute> worklogAttributes = context.getWorklogAttributes();
        enabledAttributes = Maps.newLinkedHashMap();
        if (CollectionUtils.isNotEmpty(worklogAttributes)) {
            for (WorklogAttribute attribute:worklogAttributes) {
                boolean enabled = Boolean.valueOf(context.getParamOrPreference("show_worklog_attribute:"+attribute.getKey(), "false"));
                if (enabled) {
                    enabledAttributes.put(attribute.getKey(), attribute);
                }
            }
        }
	}

    /**
     * Groups go in a fixed order: export, issue filters, sum filters, attribute filters, worklog
     * filters, then context actions. Only the last non-empty group gets the "last" class; for
     * example, with no worklog or context actions, the attribute group is marked last.
     */
    protected List<Actions> getViewsForReports() {
		// The path is HTML-escaped for templates, so the separator is "&amp;". Each filter action
		// appends its own parameter after it.
		String filterUrl = getFullPathHtml() + "&amp;";
        
		List<Actions> views = Lists.newArrayList();
		Actions reportViewActions = getExportActions();
        views.add(reportViewActions);

		List<Action> standardIssueFilters = getStandardIssueFilters(filterUrl);
		List<Action> standardSumFilters = getStandardSumFilters(filterUrl);
		List<Action> worklogAttributeActions = getAttributeActions(filterUrl);
		List<Action> worklogActions = getViewsForWorklogs();
		List<Action> contextActions = getContextActions(context, contextModel);
		
		addActions(views, standardIssueFilters, CollectionUtils.isEmpty(standardSumFilters) && CollectionUtils.isEmpty(worklogAttributeActions) && CollectionUtils.isEmpty(worklogActions) && CollectionUtils.isEmpty(contextActions));
		addActions(views, standardSumFilters, CollectionUtils.isEmpty(worklogAttributeActions) && CollectionUtils.isEmpty(worklogActions) && CollectionUtils.isEmpty(contextActions));
		addActions(views, worklogAttributeActions, CollectionUtils.isEmpty(worklogActions) && CollectionUtils.isEmpty(contextActions));
		addActions(views, worklogActions, CollectionUtils.isEmpty(contextActions));
		addActions(views, contextActions, true);
		
		return views;
	}

	/**
	 * SCRIPT attributes get no filter. The key is URL-encoded and appended after the
	 * "show_worklog_attribute:" prefix in the link. The filter is checked when the key is in the
	 * enabled map, so this must run after populateEnabledAttributes.
	 */
	private List<Action> getAttributeActions(String filterUrl) {
		List<WorklogAttribute> worklogAttributes = context.getWorklogAttributes();
        List<Action> worklogAttributeActions = Lists.newArrayList();
        if ( CollectionUtils.isNotEmpty(worklogAttributes) ) {
            for(WorklogAttribute worklogAttribute:worklogAttributes) {
            	if (worklogAttribute.getType() != WorklogAttribute.WorklogAttributeType.SCRIPT) {
            		WorklogAttribute enabledAttribute = getEnabledAttributes().get(worklogAttribute.getKey());
            		Action showAttributeAction = new FilterAction(
            				getTempoHelper().URLEncode(worklogAttribute.getKey()), 
            				filterUrl + "show_worklog_attribute:", 
            				worklogAttribute.getName(), 
            				enabledAttribute != null);
                    worklogAttributeActions.add(showAttributeAction);
            	}
            }
        }
		return worklogAttributeActions;
	}

	/**
	 * True as soon as any configured attribute has type ACCOUNT. In that case the standard account
	 * filter and column are left out so account is not shown twice.
	 */
	private boolean isAccountWorklogAttribute() {
    	for (WorklogAttribute attr:context.getWorklogAttributes()) {
    		if (WorklogAttribute.WorklogAttributeType.ACCOUNT.equals(attr.getType())) {
    			return true;
    		}
    	}
		return false;
	}

	private List<Action> getStandardIssueFilters(String filterUrl) {
        List<Action> standardFilters = Lists.newArrayList();
        final CustomField account = getFactory().getAccountCustomFieldManager().getAccountCustomField();
        // Same condition as setFieldFilters uses for showAccount; the two need to stay in step, or
        // the filter and the column will disagree.
        if (account != null && !isAccountWorklogAttribute()) { 
        	Action showAccountAction = new FilterAction(ACCOUNT, filterUrl, account.getName(), isShowAccount());
        	standardFilters.add(showAccountAction);
        }
        Action showOriginalEstimateAction = new FilterAction(ORIGINAL_ESTIMATE, filterUrl, "tempo.sum.original.estimate", isShowOriginalEstimate());
        standardFilters.add(showOriginalEstimateAction);
        Action showRemainingEstimateAction = new FilterAction(REMAINING_ESTIMATE, filterUrl, "tempo.sum.remaining.estimate", isShowRemainingEstimate());
        standardFilters.add(showRemainingEstimateAction);
		return standardFilters;
	}

	/**
	 * Each condition mirrors setFieldFilters: planned only in report views with planning, worked
	 * with billing or planning, billed with billing, and external always.
	 */
	private List<Action> getStandardSumFilters(String filterUrl) {
		List<Action> standardFilters = Lists.newArrayList();
        if ( context.isPlanningEnabled() && isReportView() ) {
        	Action showPlannedAction = new FilterAction(PLANNED, filterUrl, "tempo.sum.planned", isShowPlanned());
        	standardFilters.add(showPlannedAction);
        }
        if (isBillingEnabled() || context.isPlanningEnabled()) {
        	Action showWorkedAction = new FilterAction(WORKED, filterUrl, "tempo.sum.worked", isShowWorked());
        	standardFilters.add(showWorkedAction);
        }
        if (isBillingEnabled()) {
        	Action showBilledAction = new FilterAction(BILLED, filterUrl, "tempo.sum.billed", isShowBilled());
        	standardFilters.add(showBilledAction);
        }
        Action showExternalAction = new FilterAction(EXTERNAL, filterUrl, "tempo.sum.external", isShowExternal());
        standardFilters.add(showExternalAction);
		return standardFilters;
	}

	/**
	 * Empty or null lists add no group; a non-empty list gets "last aui-last" only when isLast is
	 * true, otherwise an empty class.
	 */
	private void addActions(List<Actions> views, List<Action> actionList, boolean isLast) {
		if (CollectionUtils.isNotEmpty(actionList)) {
			String lastClass = "last aui-last";
			if (!isLast) {
				lastClass = "";
			}
			views.add(Actions.views(actionList, lastClass));
		}
	}

    /**
     * The order matters: the sort is computed first, then the attributes, then the menus.
     * getViewsForReports calls getViewsForWorklogs, which sets the created, updated and status
     * flags that populateReportTable reads. setSortAttributes needs the built table.
     */
    public String doWorklogs() throws Exception {
        boardViewType = BoardViewType.worklogs;
        String success = doExecute();
        if ("success".equals(success)) {
        	String order = context.getParamOrPreference("order", "worklogs_order_"+contextModel.getAlias(), "DESC");
        	String field = context.getParamOrPreference("field", "worklogs_field_"+contextModel.getAlias(), UPDATED);
            sortedResult = searchResult.orderBy(field, order);
            populateEnabledAttributes();
            views = getViewsForReports();
            populateReportTable();
            setSortAttributes(field, order);

            doPostProcess();
            return "worklogs";
        } else {
            return success;
        }
    }

	/**
	 * Marks the column whose field equals the sort field, for example "updated". If that column is
	 * hidden, no column is marked and the sort still applies to the result.
	 */
	private void setSortAttributes(String field, String order) {
		for (Column column : reportTable.getGroupColumns()) {
			if (column.getField().equals(field)) {
				column.setActive(true);
				column.setOrder(order);
			}
		} 
	}

	/**
	 * Besides returning the filters, this sets the created, updated and status flags as a side
	 * effect. Created and updated default to hidden and status to shown. Outside worklog views it
	 * returns an empty list and leaves the flags false.
	 */
	private List<Action> getViewsForWorklogs() {
		final List<Action> worklogsActions = Lists.newArrayList();
		if (isWorklogsView()) {
            setShowCreated(addFilterAction(CREATED, worklogsActions, "tempo.report.label.createdDate", false));
            setShowUpdated(addFilterAction(UPDATED, worklogsActions, "tempo.report.label.updatedDate", false));
            setShowStatus(addFilterAction(STATUS, worklogsActions, "tempo.report.label.status", true));
        }
		return worklogsActions;
	}

	/**
	 * Reads the flag from parameter or preference using the given default as text, adds a filter
	 * link showing the current state and returns that state for the caller to store.
	 */
	private boolean addFilterAction(final String paramName, final List<Action> actions, final String msg, final boolean defaultValue) {
        String filterUrl = getFullPathHtml() + "&amp;";
		boolean showParam = Boolean.valueOf(context.getParamOrPreference(paramName, String.valueOf(defaultValue)));
		final Action action = new FilterAction(paramName, filterUrl, msg, showParam);
		actions.add(action);
        return showParam;
	}

	public String doWorklogsPrint() throws Exception {
        boardViewType = BoardViewType.worklogsPrint;
        String success = doExecute();
        if ("success".equals(success)) {
            String order = context.getParamOrPreference("order", "worklogs_order_"+contextModel.getAlias(), "DESC");
            String field = context.getParamOrPreference("field", "worklogs_field_"+contextModel.getAlias(), UPDATED);
            sortedResult = searchResult.orderBy(field, order);
            // Sets the created, updated and status flags that addOptionalColumns reads.
            getViewsForWorklogs();
            populateReportTable();
            doPostProcess();
        } 
        return "success".equals(success) ? "worklogsprint" : success;
    }

	/**
	 * The print target follows the view: worklog views link to worklogsPrint, all others to
	 * reportPrint. Both links carry the model's navigation parameters and the current period.
	 */
	private Actions getExportActions() {
		List<Action> reportActions = Lists.newArrayList();
            BoardViewType printAction = BoardViewType.reportPrint;
            if (isWorklogsView()) {
                printAction = BoardViewType.worklogsPrint;
            }
            reportActions.add(new Action(getPath(printAction) + contextModel.getNavigationHtml() + period.getCurrentParamsHtml(), "", "tempo.actions.printable"));
            reportActions.add(new Action(getPath(BoardViewType.excel) + contextModel.getNavigationHtml() + period.getCurrentParamsHtml(), "", "tempo.actions.exportToExcel"));

            return Actions.views("tempo.actions.moreactions", reportActions, "first aui-first");
	}
	
	/**
	 * For a timesheet the position is first on the employee-report and project subtypes and last
	 * elsewhere. A calendar gets last. Any other type gets an empty action list with an empty
	 * class.
	 */
	private Actions getPrintableAction(BoardViewType type) {

		List<Action> reportActions = Lists.newArrayList();
		String order = "";
		if (type == BoardViewType.timesheet) {
			reportActions.add(new Action(getPath(BoardViewType.timesheetPrint) + contextModel.getNavigationHtml() + period.getCurrentParamsHtml(), "", "tempo.actions.printable"));
		    if ("tempo.mainActions.reports.employee".equals(getContextModel().getSubType()) || "tempo.projects.project".equals(getContextModel().getSubType())) {
						order = "first aui-first";
			} else {
						order = "last aui-last";
			}
		} else if (type == BoardViewType.calendar) {
	        reportActions.add(new Action(getPath(BoardViewType.calendarPrint) + contextModel.getNavigationHtml() + period.getCurrentParamsHtml(), "", "tempo.actions.printable"));
			order = "last aui-last";
		} 
        return Actions.views("tempo.actions.moreactions", reportActions, order);
	}
	
	/**
	 * && binds tighter than ||: it is true when a user looks at their own data and users may
	 * change billed hours, or when an admin may change them. Example: an admin viewing another
	 * user with the admin flag on gets true.
	 */
	public boolean isBillingEnabled() {	        
		return (!(context.isViewingOtherUser()) && isUserCanChangeBilledHours() || context.isAdmin() && isAdminCanChangeBilledHours());  
	}

	/**
	 * Subclass hooks that group the shared search result for the calendar, the timesheet and the
	 * report.
	 */
	abstract GroupResult groupResultForCalendar(Result res, C contextModel, Context context);

	abstract GroupResult groupResultForTimesheet(Result res, C contextModel, Context context);

	abstract GroupResult groupResultForReport(Result res, C contextModel, Context context);

	/**
	 * Adds the report view's leading columns before the optional ones are appended.
	 */
	abstract void buildTableForReports(ReportTable.Builder tableBuilder, C contextModel);

	@Override
    protected String doExecute() throws Exception {
        // Any result other than "success" from the parent is returned at once, and no board state
        // is built.
        String success = super.doExecute();
        if (!"success".equals(success)) {
            return success;
        }
        // The debug lines log milliseconds elapsed since this point, for timing each step.
        long startTime = System.currentTimeMillis();
        log.debug("001 : " + (System.currentTimeMillis() - startTime));
        Map<String, Object> map = makeReportParams();
        User user = getLoggedInUser();
        Preferences prefs = getFactory().getUserPreferencesManager().getPreferences(user);

        UserPreferencesImpl userPrefs = new UserPreferencesImpl(prefs);

        log.debug("010 : " + (System.currentTimeMillis() - startTime));
        List<Team> userTeams = getFactory().getTeamService().getTeamsForLead(user);
        log.debug("011 : " + (System.currentTimeMillis() - startTime));
        // The context is built from the request parameter map, the user's preferences and the
        // teams the user leads, and most later steps read from it.
        context = new Context(getFactory(), getLoggedInUser(), isTempoLeader(), null, map, userPrefs, userTeams);
        log.debug("012 : " + (System.currentTimeMillis() - startTime));
        User viewUser = context.getViewUser();
        // A board that shows several users resolves its period without a specific user.
        if (isViewingMultipleUsersView()) {
            viewUser = null;
        }
        
        log.debug("013 : " + (System.currentTimeMillis() - startTime));
        period = getHelper().getPeriod(map, isTempoLeader(), userPrefs, viewUser, false, user);
        log.debug("014 : " + (System.currentTimeMillis() - startTime));
        context.setPeriod(period);

        log.debug("015 : " + (System.currentTimeMillis() - startTime));
        getHelper().populateContextWithProjectObjects(context);
        log.debug("016 : " + (System.currentTimeMillis() - startTime));
        context.setGreenHopperEnabled(getFactory().getRuntimeService().isGreenhopperPluginInstalled());

        boolean planningEnabled = getFactory().getGlobalConfig().isPlanningEnabled();
        context.setPlanningEnabled(planningEnabled);
        context.setUpgradeGracePeriodValid(getFactory().getLicenseService().isUpgradeGracePeriodValid());
        if (context.isUpgradeGracePeriodValid()) {
        	context.setNumberOfGracePeriodDaysRemaining(getFactory().getLicenseService().getNumberOfGracePeriodDaysRemaining());
        }
        boolean adminCanLogWork = getFactory().getGlobalConfig().isAdminCanLogWork();
        context.setAdminCanLogWork(adminCanLogWork);
        boolean userCanPlanTime = getFactory().getGlobalConfig().isUserCanPlanTime();
		// Compares user names. Editing is allowed on your own data, or for a leader viewing
		// someone else when admins may log work; a leader with that setting off gets false.
		boolean viewingOtherUser = !user.getName().equals(context.getViewUser().getName());
		userCanEditWorklogHours = (!viewingOtherUser || isTempoLeader() && adminCanLogWork);
        context.setEditEnabled(userCanEditWorklogHours);
        context.setUserCanPlanTime(userCanPlanTime || isTempoLeader());

        log.debug("050 : " + (System.currentTimeMillis() - startTime));
        adminCanChangeBilledHours = getFactory().getGlobalConfig().isAdminCanChangeBilledHours();       
        userCanChangeBilledHours = getFactory().getGlobalConfig().isUserCanChangeBilledHours();
        
        // Attributes go into the context before the model is made, and before setFieldFilters and
        // isAccountWorklogAttribute read them.
        worklogAttributes = getFactory().getWorklogAttributeManager().getWorklogAttributes();
        context.setWorklogAttributes(worklogAttributes);
        contextModel = getContextModel(context);
        context.setModel(contextModel);

        // Must run after the billing flags above are read, since isBillingEnabled uses them, and
        // before the query, which takes showExternal.
        setFieldFilters();
        log.debug("053 : " + (System.currentTimeMillis() - startTime));
        Query query = new Query(context).whereDays(period)
                .useExternalHours(showExternal);

        log.debug("054 : " + (System.currentTimeMillis() - startTime));
        // The returned query is ignored, so a subclass must change the query it is given rather
        // than return a new one.
        buildQuery(query, context, contextModel);

        log.debug("055 : " + (System.currentTimeMillis() - startTime));
        if (query != null) {
        	searchResult = getFactory().getTqlSearchService().search(context.getUser(), query);
        }
        log.debug("056 : " + (System.currentTimeMillis() - startTime));
        context.setMultiPeriod(getFactory().getPeriodConfig().showPayPeriod());
        addButton = getHelper().getAddButton(userCanEditWorklogHours, contextModel);
        panelForms = getHelper().getWorklogPanelForms(context);
        // The plan button and panels are only set when planning is on and the user may plan;
        // otherwise they stay null.
        if (context.isPlanningEnabled() && context.isUserCanPlanTime()) {
        	planButton = getHelper().getPlanButton(true, contextModel);
        	planPanels = getHelper().getPlanPanelForms(context);
        }
        Date usersToday = getFactory().getLocalizationService().getUsersToday();
        // In a day view the start date is the selected day worked out from the period's first day
        // and today; otherwise it is the user's today. The end date string is set equal to the
        // start date string.
        startDate = (getPeriod().isDayView()) ? getHelper().getSelectedDay(getPeriod().getSpan().getFirst().getDate(), usersToday) : usersToday;
        selectedDate = getFactory().getLocalizationService().formatDefault(startDate);
        selectedEndDate = selectedDate;
        weekDay = new Day(startDate, getFactory());

        planWorkflowEnabled = getFactory().getGlobalConfig().isPlanWorkflowEnabled();
        
        projectResults = searchResult.getProjectResults();
        
        log.debug("100 : " + (System.currentTimeMillis() - startTime));
        return "success";
    }

	/**
	 * For the Excel view external hours are always on; elsewhere they default to hidden. Estimates
	 * default to shown. Account defaults to shown only when the field exists and no ACCOUNT
	 * attribute is configured.
	 */
	private void setFieldFilters() {
		showExternal = boardViewType == BoardViewType.excel || Boolean.valueOf(context.getParamOrPreference(EXTERNAL, "false"));
        if (isBillingEnabled()) {
        	// When billing is on, worked and billed default to shown; with planning alone, worked
        	// does. Otherwise the field defaults stay in place: worked shown, billed hidden.
        	setShowWorked(Boolean.valueOf(context.getParamOrPreference(WORKED, "true")));
            setShowBilled(Boolean.valueOf(context.getParamOrPreference(BILLED, "true")));
        } else if (context.isPlanningEnabled()) {
        	setShowWorked(Boolean.valueOf(context.getParamOrPreference(WORKED, "true")));
        }
        if ( context.isPlanningEnabled() && isReportView() ) {
        	setShowPlanned(Boolean.valueOf(context.getParamOrPreference(PLANNED, "true")));
        }
        setShowOriginalEstimate(Boolean.valueOf(context.getParamOrPreference(ORIGINAL_ESTIMATE, "true")));
        setShowRemainingEstimate(Boolean.valueOf(context.getParamOrPreference(REMAINING_ESTIMATE, "true")));
        if (getFactory().getAccountCustomFieldManager().getAccountCustomField() != null && !isAccountWorklogAttribute()) {
        	setShowAccount(Boolean.valueOf(context.getParamOrPreference(ACCOUNT, "true")));
        }
	}

	/**
	 * Runs last in every entry except Excel. statuses and actions come from hooks that return null
	 * unless a subclass overrides them.
	 */
	private void doPostProcess() {
		period.calculateWeekHours();
		contextModel.getAvatarHtml();
        statuses = getStatuses(context, contextModel);
        actions = getActions(context, contextModel);
	}

	/**
	 * Adds the board's filters to the query that doExecute has already limited to the period.
	 */
	protected abstract Query buildQuery(Query query, Context context, C contextModel);

	/**
	 * Creates the model for this board from the context; doExecute stores it on the context right
	 * after.
	 */
	abstract C getContextModel(Context context);

    public List<Status> getStatuses()
    {
        return statuses;
    }

	/**
	 * The base hooks below return null or false; getters and templates must cope with null, as
	 * doTimesheet and doCalendar do.
	 */
	public List<Status> getStatuses(Context context, C contextModel) {
		return null;
	}
	
	protected Actions getActions(Context context, C contextModel) {
		return null;
	}
	
	public List<Action> getContextActions(Context context, C contextModel) {
	    return null;
	}
	
	protected List<Actions> getViewsForTimesheet(Context context, C contextModel) {
	    return null;
	}
	
	/**
	 * When overridden to true, doExecute resolves the period without a single user.
	 */
	public boolean isViewingMultipleUsersView() {
	    return false;
	}
	
    public ContextModel getContextModel() {
        return contextModel;
    }

	public Actions getActions() {
        return actions;
    }

    public List<Actions> getViews() {
        return views;
    }

    public AddButton getAddButton() {
       return addButton;
    }
    
    public AddButton getPlanButton() {
    	return planButton;
    }
    
    public List<TempoForm> getPlanPanels() {
    	return planPanels;
    }
    
    public List<TempoForm> getPanelForms() {
        return panelForms;
    }

    /**
     * The issues a log-work form offers: those its picker names (the saved filter is the board's
     * filter, else the last one chosen), or null for a form that takes any issue.
     */
    public List<Issue> getPanelIssues(TempoForm form) {
        IssueService issueService = getFactory().getIssueService();
        if (form.isInternalIssuePicker()) {
            return issueService.getInternalIssues(context.getViewUser());
        } else if (form.isAssignedIssuePicker()) {
            return issueService.getAssignedIssues(context.getViewUser(), context.getUser());
        } else if (form.isWatchedIssuePicker()) {
            return issueService.getWatchedIssues(context.getViewUser(), context.getUser());
        } else if (form.isFilterIssuePicker()) {
            // The filter id comes from parameter "filter" or preference "selected-filter-id";
            // missing or non-numeric text gives -1.
            return issueService.getIssuesByFilter(NumberUtils.toLong(context.getParamOrPreference("filter", "selected-filter-id", "-1"), -1));
        }
        return null;
    }
    
    public Period getPeriod() {
        return period;
    }

    /**
     * Report and worklog checks include their print forms, but the timesheet and calendar checks
     * do not.
     */
    public boolean isReportView() {
        return boardViewType == BoardViewType.report || boardViewType == BoardViewType.reportPrint;
    }

    public boolean isTimesheetView() {
        return boardViewType == BoardViewType.timesheet;
    }
    public boolean isWorklogsView() {
        return boardViewType == BoardViewType.worklogs || boardViewType == BoardViewType.worklogsPrint;
    }

    public boolean isCalendarView() {
        return boardViewType == BoardViewType.calendar;
    }

    public String getPath() {
        return getPath(boardViewType);
    }
    
    /**
     * For model alias A and the report view this gives "/secure/A!report.jspa?v=1". It needs
     * contextModel, so it only works after doExecute.
     */
    public String getPath(BoardViewType boardViewType) {
        return "/secure/" + contextModel.getAlias() + "!" + boardViewType + ".jspa?v=1";
    }

    public final String getNavigationPathHtml() {
    	return getPath() + contextModel.getNavigationHtml();
    }

    /**
     * In worklog views of another user, the URL-encoded user name is appended as userId so the
     * link keeps showing that user.
     */
    public String getCurrentPathHtml() {
        String path = getPath() + period.getCurrentParamsHtml();
        if (isWorklogsView() && context.isViewingOtherUser()) {
            path += "&amp;userId=" + getTempoHelper().URLEncode(context.getViewUser().getName());
        }
        return path;
    }
    
    /**
     * Navigation path plus period parameters; the filter links append "&amp;" and their own
     * parameter to this.
     */
    public final String getFullPathHtml() {
    	return getNavigationPathHtml() + period.getCurrentParamsHtml();
    }

    public String getProjectPath() {
        return "secure/TempoProjectBoard!timesheet.jspa?";
    }

    public BoardViewType getBoardViewType() {
        return boardViewType;
    }

    public Result getSearchResult() {
        return searchResult;
    }

    public GroupResult getGroupResult() {
        return groupResult;
    }

    public List<WorklogAttribute> getWorklogAttributes() {
        return worklogAttributes;
    }

    public boolean isShowPeriod() {
        return true;
    }

    public String getPluginKey() {
        return "is.origo.jira.tempo-plugin";
    }

    public boolean isTrial() {
        return getFactory().getLicenseService().isTempoLicenseTrial();
    }

    /**
     * Order is user, project, team, then account only when account details are shown to the
     * logged-in user, then search and issue.
     */
    public List<ViewType> getViewTypes() {
        List<ViewType> types = Lists.newArrayList(USER_BOARD, PROJECT_BOARD, TEAM_BOARD);
        if (getFactory().getAccountViewHelper().showAccountDetails(getJiraAuthenticationContext().getLoggedInUser())) {
            types.add(ACCOUNT_BOARD);
        }
        types.add(SEARCH_BOARD);
        types.add(ISSUE_BOARD);
        return types;
    }

	public Map<String, WorklogAttribute> getEnabledAttributes() {
		return enabledAttributes;
	}
	
	/**
	 * Returns a new list each call, in the enabled map's order; it needs the map to have been
	 * filled first.
	 */
	public List<WorklogAttribute> getEnabledAttributeList(){
		return Lists.newArrayList(enabledAttributes.values());
	}
	
    public ReportTable getReportTable() {
    	return reportTable;
    }

	public boolean isShowWorked() {
		return showWorked;
	}

	public void setShowWorked(boolean showWorked) {
		this.showWorked = showWorked;
	}

	public boolean isShowBilled() {
		return showBilled;
	}

	public void setShowBilled(boolean showBilled) {
		this.showBilled = showBilled;
	}

	public boolean isShowPlanned() {
		return showPlanned;
	}

	public boolean isShowAccount() {
		return showAccount;
	}

	public void setShowAccount(boolean showAccount) {
		this.showAccount = showAccount;
	}

	public boolean isShowExternal() {
		return showExternal;
	}

	public void setShowPlanned(boolean showPlanned) {
		this.showPlanned = showPlanned;
	}

	public boolean isShowOriginalEstimate() {
		return showOriginalEstimate;
	}

	public void setShowOriginalEstimate(boolean showOriginalEstimate) {
		this.showOriginalEstimate = showOriginalEstimate;
	}

	public boolean isShowRemainingEstimate() {
		return showRemainingEstimate;
	}

	public void setShowRemainingEstimate(boolean showRemainingEstimate) {
		this.showRemainingEstimate = showRemainingEstimate;
	}

	public boolean isShowInitials() {
		return showInitials;
	}

	public void setShowInitials(boolean showInitials) {
		this.showInitials = showInitials;
	}

    public boolean isAdminCanChangeBilledHours() {
        return adminCanChangeBilledHours;
    }

    public boolean isUserCanChangeBilledHours() {
        return userCanChangeBilledHours;
    }

    public boolean isUserCanEditWorklogs() {
        return true;
    }
    
    public boolean isUserCanEditWorklogHours() {
    	return userCanEditWorklogHours;
    }
    
    public SortedResult getSortedResult() {
    	return sortedResult;
    }

	public Day getWeekDay() {
		return weekDay;
	}
	
	public String getSelectedDate() {
		return selectedDate;
	}
	
	public String getSelectedEndDate() {
		return selectedEndDate;
	}

	public boolean isPlanWorkflowEnabled() {
		return planWorkflowEnabled;
	}
	
	public String getDefaultFromDate() {
		return getFactory().getLocalizationService().formatDefault(startDate);
	}

	/**
	 * Includes the time of day only when global config asks for work to be logged with a start
	 * time; otherwise it returns the plain default date.
	 */
	public String getFromDateWithTime() {
		if (getFactory().getGlobalConfig().isLogWorkWithStartTime()) {
			return getFactory().getLocalizationService().formatDefaultWithTime(startDate);
		}
		return getDefaultFromDate();
	} 

    public Map<Long, ProjectResult> getProjectResults() {
        return projectResults;
    }
    
    /**
     * Team leaders for the logged-in user, as returned by the team service.
     */
    public Collection<User> getAvailableReviewers() {
        return getFactory().getTeamService().getTeamLeadersForUser(getLoggedInUser(), true);
    }
 
    /**
     * The logged-in user's manager name, as the property service returns it.
     */
    public String getMySupervisor() {
    	return getFactory().getPropertyService().getUsersManagerName(getLoggedInUser());
    }

    public boolean isShowCreated() {
        return showCreated;
    }

    public void setShowCreated(boolean showCreated) {
        this.showCreated = showCreated;
    }

    public boolean isShowUpdated() {
        return showUpdated;
    }

    public void setShowUpdated(boolean showUpdated) {
        this.showUpdated = showUpdated;
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public String getSelectedFilterName() {
        return filterName;
    }

    public void setSelectedFilterName(final String filterName) {
        this.filterName = filterName;
    }
    
    public boolean isJira6() {
		return IsJira6.isThisJira6();
	}
    
}
