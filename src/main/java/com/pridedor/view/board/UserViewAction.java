/*
 * Builds one user's board (timesheet, calendar or report) and its timesheet-workflow controls.
 * getContextModel turns request parameters or saved preferences into a UserModel and resolves the
 * optional saved filter, which sets isFilterView. buildQuery limits the query to the viewed user
 * and, when a filter id is set, to the filter's issues. The grouping methods group the search
 * result and store the viewed user's UserResult and timesheet status in the field and model.
 * getStatuses and getActions need that status and isFilterView, so they must run after
 * getContextModel and a grouping method.
 */
package com.pridedor.view.board;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.core.tql.UserResult;
import com.pridedor.report.ReportTable;
import com.pridedor.timesheet.ao.TimesheetStatus;
import com.pridedor.user.UserModel;
import com.pridedor.view.Action;
import com.pridedor.view.Actions;
import com.pridedor.view.Context;
import com.pridedor.view.FilterAction;
import com.pridedor.view.Status;

import java.util.List;
import java.util.Set;

import static com.google.common.collect.Lists.newArrayList;

public class UserViewAction extends TempoViewAction<UserModel> {

    /**
     * Set by group to the viewed user's entry in the grouped result; null until a grouping method
     * has run.
     */
    private UserResult userResult;

    /**
     * True only when getContextModel resolved the filter id to a saved filter; it hides the
     * workflow status, actions and most view toggles.
     */
    private boolean isFilterView;

    /**
     * -1 means no filter; setFilter maps 0 to -1 as well.
     */
    private long filter = -1;

    public UserViewAction(TempoServiceFactory serviceFactory, JiraAuthenticationContext jiraAuthenticationContext, WebResourceManager webResourceManager) {
        super(serviceFactory, jiraAuthenticationContext, webResourceManager);
    }

    @Override
    protected UserModel getContextModel(Context context) {
        final UserModel model = new UserModel(context);
        final boolean showWatched = Boolean.valueOf(context.getParamOrPreference("watched", "false"));
        final boolean showAssigned = Boolean.valueOf(context.getParamOrPreference("assigned", "false"));
        // The activity grouping defaults to on when planning is enabled, unless a parameter or
        // preference says otherwise.
        final boolean showActivity = Boolean.valueOf(context.getParamOrPreference("activity", String.valueOf(context.isPlanningEnabled())));
        // Showing activity forces closed issues on, so activity=true with closed=false still gives
        // showClosed true.
        final boolean showClosed = showActivity || Boolean.valueOf(context.getParamOrPreference("closed", "false"));
        final boolean internal = Boolean.valueOf(context.getParamOrPreference("internal", "false"));
        long filter = -1;
        final String filterString = context.get("filter");
        // Only a non-blank, all-digit value is parsed; "abc" or "-5" leaves the filter at -1.
        if (StringUtils.isNotBlank(filterString) && StringUtils.isNumeric(filterString)) {
            filter = Long.valueOf(filterString);
        }

        model.setShowAssignedIssues(showAssigned);
        model.setShowClosedIssues(showClosed);
        model.setShowWatchedIssues(showWatched);
        model.setShowInternalIssues(internal);
        model.setShowActivity(showActivity);
        model.setFilter(filter);

        // Looks up the saved filter as the current user; when none is found, the label falls back
        // to the default timesheet text and the filter view stays off.
        final SearchRequest currentFilter = getFactory().getSearchRequestService().getFilter(new JiraServiceContextImpl(context.getUser()), model.getFilter());
        if (currentFilter == null) {
            setSelectedFilterName(getJiraAuthenticationContext().getI18nHelper().getText("tempo.picker.filter.picker.timesheet"));
            setFilterView(false);
        } else {
            setSelectedFilterName(currentFilter.getName());
            setFilterView(true);
        }

        // Check if Timesheet Workflow is enabled
        final boolean timesheetWorkflowEnabled =  getFactory().getTimesheetService().isTimesheetWorkflowEnabled();
        model.setTimesheetWorkflowEnabled(timesheetWorkflowEnabled);

        return model;
    }

    @Override
    protected Query buildQuery(Query query, Context context, UserModel userModel) {

        // Restricts worklogs to the user whose board is shown, which may differ from the logged-in
        // user.
        query.whereUser(context.getViewUser());

        // Collects issues from the watched, assigned and internal flags plus the filter id, for
        // the viewed user as seen by the current user.
        final Set<Issue> filterIssues = getFactory()
                .getIssueService()
                .getIssuesForUser(context.getUser(), context.getViewUser(), userModel.isShowWatchedIssues(), userModel.isShowAssignedIssues(), userModel.isShowInternalIssues(), userModel.getFilter());

        List<Issue> issues = newArrayList();
        // Timesheet with a filter: only the filter issues are queried and also added as extra
        // issues. Timesheet without one: closed issues are grouped unless shown, and the
        // flag-based issues are added as extras. Other views change the query only when a filter
        // is set.
        if (getBoardViewType() == BoardViewType.timesheet) {
            if (userModel.getFilter() != -1) {
                issues.addAll(filterIssues);
                query.whereIssues(issues).withExtraIssues(filterIssues);
                query.filterQuery();
            } else {
                query.groupClosed(!userModel.isShowClosedIssues());
                query.withExtraIssues(filterIssues);
            }
        } else {
                if (userModel.getFilter() != -1) {
                    issues.addAll(filterIssues);
                    query.whereIssues(issues);
                    query.filterQuery();
                }
        }
        return query;
    }

    /**
     * Groups by the given columns, then reads the viewed user's worked and required time to derive
     * the status pair. The first value is the period status code that getActions compares with
     * TimesheetStatus codes, and the second is the worklog status string that getStatuses uses.
     */
    private GroupResult group(Result searchResult, UserModel userModel, Context context, String... columns) {
        final GroupResult groupResult = searchResult.groupBy(columns);

        userResult = groupResult.getUserResult(UserCompatibilityHelper.getKeyForUser(context.getViewUser()));

        Pair<Integer, String> timesheetStatus = getHelper().getTimesheetStatus(userResult.getWorked(), userResult.getRequired(), context.getViewUser(), context.getPeriod());
        userModel.setWorklogStatus(timesheetStatus.second());
        userModel.setPeriodStatus(timesheetStatus.first());

        // Copies the user's required and required-today time onto the grouped result.
        groupResult.setRequired(userResult.getRequired());
        groupResult.setRequiredToday(userResult.getRequiredToday());
        return groupResult;
    }

    @Override
    protected GroupResult groupResultForTimesheet(Result searchResult, UserModel userModel, Context context) {
        GroupResult groupResult;
        // With activity shown, activity becomes the outer grouping level above issue and worklog.
        if (userModel.isShowActivity()) {
            groupResult = group(searchResult, userModel, context, "activity", "issue", "worklog");
        } else {
            groupResult = group(searchResult, userModel, context, "issue", "worklog");
        }
        return groupResult;
    }

    @Override
    GroupResult groupResultForCalendar(Result searchResult, UserModel userModel, Context context) {
        return group(searchResult, userModel, context, "date", "activity_planned", "entity");
    }

    @Override
    GroupResult groupResultForReport(Result searchResult, UserModel contextModel, Context context) {
        return group(searchResult, contextModel, context, "project", "activity", "issue", "worklog");
    }

    @Override
    void buildTableForReports(ReportTable.Builder tableBuilder, UserModel contextModel) {
        tableBuilder.addColumn("project").addColumn("activity").addColumn("issue");
    }

    /**
     * Because && binds tighter than ||, this is true for a week view with the week workflow type,
     * or for a month view that has the period workflow type and is a billing period.
     */
    private boolean showWorkflowActions(Context context) {
         return  context.getPeriod().isWeekView() && getFactory().getTimesheetService().isTimesheetWorkflowWeekType() ||
                 context.getPeriod().isMonthView() && getFactory().getTimesheetService().isTimesheetWorkflowPeriodType() &&
                 context.getPeriod().isBillingPeriod();
    }

    @Override
    public List<Status> getStatuses(Context context, UserModel userModel) {
        List<Status> statuses = Lists.newArrayList();
        // The worklog status string is appended to the label key and also passed to Status as its
        // last argument.
        if (userModel.isTimesheetWorkflowEnabled() && showWorkflowActions(context) && !isFilterView()) {
            String workflowClass = userModel.getWorklogStatus();
            Status workflowstatus = new Status("tempo.workflow.status.label","tempo.workflow.status." + workflowClass, workflowClass);
            statuses.add(workflowstatus);
        }
        return statuses;
    }

    @Override
    protected Actions getActions(Context context, UserModel userModel) {
        // Returns null rather than an empty Actions when the workflow is off, the period does not
        // qualify or a filter is shown.
        if (userModel.isTimesheetWorkflowEnabled() && showWorkflowActions(context) && !isFilterView()) {
            List<Action> actions = Lists.newArrayList();

            String actionsClass = "last ";
            boolean isDropDown = true;

            // Admins get status-dependent actions: a submit button on their own open timesheet,
            // otherwise dropdown entries. A status that matches none of open, approved or review
            // yields an empty dropdown.
            if (context.isAdmin()) {    // Admin
                if (TimesheetStatus.Status.open.getCode() == userModel.getPeriodStatus()) {
                    if (context.isViewingOtherUser()) {
                        actions.add(createDropDownAction("submit", context, "tempo.workflow.action.getApproval"));  // Dropdown action "Get Approval"
                    } else {
                        actions.add(createButtonAction("submit", context, true, "tempo.workflow.action.getApproval"));  // Button "Get Approval"
                        isDropDown = false;
                    }
                } else if (TimesheetStatus.Status.approved.getCode() == userModel.getPeriodStatus()) {
                    actions.add(createDropDownAction("open", context, "tempo.actions.openTimesheet"));  // Dropdown action "Open"
                } else if (TimesheetStatus.Status.review.getCode() == userModel.getPeriodStatus()) {
                    actions.add(createDropDownAction("approve", context, "tempo.actions.approveTimesheet"));   // Dropdown action " Approve"
                    actions.add(createDropDownAction("reject", context, "tempo.actions.rejectTimesheet"));   // Dropdown action "Reject"
                }
            } else {    // User
                // Non-admins always get one submit button, enabled only when the period status is
                // open.
                actions.add(createButtonAction("submit", context, userModel.getPeriodStatus() == TimesheetStatus.Status.open.getCode(), "tempo.workflow.action.getApproval"));  // Button "Get Approval"
                isDropDown = false;
            }
            return createActions(isDropDown, actions, actionsClass);
        }
        return null;
    }

    /**
     * Dropdown actions from this overload are always enabled.
     */
    private Action createDropDownAction(String actionName, Context context, String text) {
        return createDropDownAction(actionName, context, true, text);
    }

    private Action createDropDownAction(String actionName, Context context, boolean actionEnabled, String text){
        return createWorkflowAction(actionName, context, actionEnabled, text, null, " aui-list-item-link ", " aui-list-item ");
    }

    private Action createButtonAction(String actionName, Context context, boolean actionEnabled, String text) {
        return createWorkflowAction(actionName, context, actionEnabled, text, "icon-vote-on", " toolbar-trigger button more last ", "toolbar-item first last ");
    }

    private Actions createActions(boolean dropDown, List<Action> actions,  String actionsClass) {
      return new Actions("tempo.actions.workflow", actionsClass, "tempo.actions.workflow", actions, dropDown);
    }

    /**
     * Builds a link to the workflow action for the viewed user and the period's current view, type
     * and view, and attaches the given icon and list classes.
     */
    private Action createWorkflowAction(String actionName, Context context, boolean actionEnabled, String text, String actionIcon, String listClass, String actionListClass) {
        // A disabled action links to "#". Parameters are joined with "&amp;" because the URL is
        // written into HTML, and the user name is URL-encoded.
        String timesheetUrl = actionEnabled ? "/secure/TempoTimesheetWorkflow!" + actionName + ".jspa?username=" +
                getFactory().getTempoHelper().URLEncode(context.getViewUser().getName()) + "&amp;period=" + context.getPeriod().getCurrentView() +
                "&amp;periodType=" + context.getPeriod().getType() + "&amp;periodView=" + context.getPeriod().getView() : "#";

        // Enabled actions get the dialog-form class; disabled ones get classes marking them
        // inactive.
        String timesheetClass = actionEnabled ? "tempoaction-open-dialog-form" : "disabled no-link";
        // The list class and state class are joined with a space into one class string.
        Action action= new Action(timesheetUrl, listClass + " " + timesheetClass, text);
        action.setIcon(actionIcon);
        action.setListClass(actionListClass);
        return action;
    }

    @Override
    protected List<Actions> getViewsForTimesheet(Context context, UserModel userModel) {
        List<Actions> viewActions = Lists.newArrayList();
        if (isTimesheetView()) {
            // The URL ends with an encoded ampersand so another parameter can follow it.
            final String filterUrl = getNavigationPathHtml() + getPeriod().getCurrentParamsHtml() + "&amp;";
            // In a filter view the activity group is the only group shown, so it takes the
            // last-item classes itself.
            final String dropDownClass = isFilterView() ? "last aui-last" : "";

            final Action activity = new FilterAction("activity", filterUrl, "tempo.report.activities", userModel.isShowActivity());
            final Actions grouping = Actions.views("tempo.mainActions.views.showIssues", newArrayList(activity), dropDownClass);
            viewActions.add(grouping);
            // Assigned, watched and internal toggles are hidden in a filter view, where buildQuery
            // takes the issues from the filter.
            if (!isFilterView()) {
                final Action assigned = new FilterAction("assigned", filterUrl, "tempo.report.assigned.issues", userModel.isShowAssignedIssues());
                final Action watched = new FilterAction("watched", filterUrl, "tempo.report.watched.issues", userModel.isShowWatchedIssues());
                final Action internal = new FilterAction("internal", filterUrl, "tempo.form.panel.internal", userModel.isShowInternalIssues());
                List<Action> views = newArrayList(assigned, watched, internal);
                // The closed toggle is hidden while activity is shown, because getContextModel
                // then forces closed issues on.
                if (!userModel.isShowActivity()) {
                    final Action closed = new FilterAction("closed", filterUrl, "tempo.report.showClosedIssues", userModel.isShowClosedIssues());
                    views.add(closed);
                }
                final Actions tempoFilters = Actions.views("tempo.mainActions.views.showIssues", views, "last aui-last");
                viewActions.add(tempoFilters);
            }
        }
        return viewActions;
    }

    public int getMaxIssuesInFilter() {
        return Query.MAX_ISSUES_IN_FILTER;
    }

    public boolean isFilterView() {
        return isFilterView;
    }

    private void setFilterView(boolean filterView) {
        isFilterView = filterView;
    }

    public long getFilter() {
        return filter;
    }

    public void setFilter(long filter) {
        // Treats 0 like no filter: setFilter(0) stores -1, while setFilter(42) stores 42.
        this.filter = filter == 0 ? -1 : filter;
    }

    public UserResult getUserResult() {
        return userResult;
    }
}
