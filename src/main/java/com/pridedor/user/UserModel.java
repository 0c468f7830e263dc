/*
 * Holds what the user board shows beyond its Context: which issue sources are on, the saved filter
 * and the viewed user's timesheet workflow state, each filled in through its setter before the
 * board renders. The header is the viewed user's display name, and the navigation parameters
 * re-open the same user and filter, so board links keep the selection.
 */
package com.pridedor.user;

import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;

/**
 * The user board: the timesheet of the viewed user, with the issue sources and the saved filter
 * the user chose and the timesheet workflow status.
 */
public class UserModel extends ContextModel {

    private boolean showAssignedIssues;
    private boolean showClosedIssues;
    private boolean showWatchedIssues;
    private boolean showInternalIssues;
    private boolean showActivity;
    /**
     * -1 means no saved filter.
     */
    private long filter = -1;
    private boolean timesheetWorkflowEnabled;
    private String worklogStatus;
    private int periodStatus;

    /**
     * Reads nothing from the context here; the header and navigation read the viewed user on each
     * call.
     */
    public UserModel(Context context) {
        super(context);
    }

    @Override
    public String getAlias() {
        return "TempoUserBoard";
    }

    @Override
    public String getHeader() {
        // The context always has a view user: the signed-in user, unless an admin names another by
        // the "userId" parameter.
        return context.getViewUser().getDisplayName();
    }

    /**
     * Own data adds no userId, so the result is empty unless another user is viewed or a filter is
     * set; for example, viewing another user named jdoe with filter 12 gives
     * "&amp;userId=jdoe&amp;filter=12".
     */
    @Override
    public String getNavigationHtml() {
        String html = context.isViewingOtherUser() ? navigationParam("userId", context.getViewUser().getName()) : "";
        // The -1 sentinel leaves the filter out, so a board with no saved filter re-opens without
        // one.
        if (filter != -1) {
            html += navigationParam("filter", filter);
        }
        return html;
    }

    @Override
    public String getSubType() {
        return "tempo.mainActions.reports.employee";
    }

    public boolean isShowAssignedIssues() {
        return showAssignedIssues;
    }

    public void setShowAssignedIssues(boolean showAssignedIssues) {
        this.showAssignedIssues = showAssignedIssues;
    }

    public boolean isShowClosedIssues() {
        return showClosedIssues;
    }

    public void setShowClosedIssues(boolean showClosedIssues) {
        this.showClosedIssues = showClosedIssues;
    }

    public boolean isShowWatchedIssues() {
        return showWatchedIssues;
    }

    public void setShowWatchedIssues(boolean showWatchedIssues) {
        this.showWatchedIssues = showWatchedIssues;
    }

    public boolean isShowInternalIssues() {
        return showInternalIssues;
    }

    public void setShowInternalIssues(boolean showInternalIssues) {
        this.showInternalIssues = showInternalIssues;
    }

    public boolean isShowActivity() {
        return showActivity;
    }

    public void setShowActivity(boolean showActivity) {
        this.showActivity = showActivity;
    }

    public long getFilter() {
        return filter;
    }

    public void setFilter(long filter) {
        this.filter = filter;
    }

    public boolean isTimesheetWorkflowEnabled() {
        return timesheetWorkflowEnabled;
    }

    public void setTimesheetWorkflowEnabled(boolean timesheetWorkflowEnabled) {
        this.timesheetWorkflowEnabled = timesheetWorkflowEnabled;
    }

    /**
     * "approved", "pending-manager", "pending-employee" or "not-started".
     */
    public String getWorklogStatus() {
        return worklogStatus;
    }

    public void setWorklogStatus(String worklogStatus) {
        this.worklogStatus = worklogStatus;
    }

    /**
     * The code of the timesheet's TimesheetStatus.Status.
     */
    public int getPeriodStatus() {
        return periodStatus;
    }

    public void setPeriodStatus(int periodStatus) {
        this.periodStatus = periodStatus;
    }
}
