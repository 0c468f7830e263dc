/*
 * Builds the account board: it loads a CustomerModel, turns it into worklog query conditions and
 * groups the results for each board type. For workflow-enabled accounts it also adds an approval
 * status for each account and an approve or revoke toolbar button. getContextModel runs first and
 * is the only place the two period-closed flags are filled. The period status service is asked
 * twice, once with false and once with true, and the two answers decide whether the workflow
 * button is disabled.
 */
package com.pridedor.view.board;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.account.AccountCell;
import com.pridedor.account.CustomerModel;
import com.pridedor.account.workflow.WorkflowStatus;
import com.pridedor.core.Period;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.core.tql.Section;
import com.pridedor.report.ReportTable;
import com.pridedor.view.Action;
import com.pridedor.view.Actions;
import com.pridedor.view.Context;
import com.pridedor.view.Status;

import is.origo.jira.plugin.common.PeriodStatusService;

import java.util.List;
import java.util.Set;

public class AccountViewAction extends TempoViewAction<CustomerModel> {

    /**
     * These stay false unless getContextModel has run for a workflow-enabled account.
     */
    boolean periodClosedForUser;
    boolean periodClosedForAdmin;

    public AccountViewAction(TempoServiceFactory factory, JiraAuthenticationContext jiraAuthenticationContext, WebResourceManager webResourceManager) {
        super(factory, jiraAuthenticationContext, webResourceManager);
    }

    @Override
    CustomerModel getContextModel(Context context) {
        CustomerModel customerModel = getFactory().getAccountViewHelper().getContextModel(context);
        if (customerModel.isWorkflowEnabled()) {
            periodClosedForUser = !getFactory().getPeriodStatusService().isPeriodOpen(getPeriod().getCurrentView(), false);
            periodClosedForAdmin = !getFactory().getPeriodStatusService().isPeriodOpen(getPeriod().getCurrentView(), true);
        }
        return customerModel;
    }

    @Override
    protected Query buildQuery(Query query, Context context, CustomerModel customerModel) {
        // Planning is switched off on the context for every account board, before any branch runs.
        context.setPlanningEnabled(false);

        if (isTimesheetView()) {
            query.groupNoAccess(false);
        }
        if (!context.isAdmin()) {
            query.whereUser(context.getUser());
        }
        // A query is returned only when at least one account is selected, filtered to the helper's
        // issue set and to those accounts; otherwise the method returns null instead of the query.
        if (!customerModel.getSelectedAccounts().isEmpty()) {
            Set<Long> issueFilter = getFactory().getAccountViewHelper().getIssueFilter(customerModel);
            return query.whereIssues(issueFilter).whereAccounts(customerModel.getSelectedAccounts());
        }
        return null;
    }

    /**
     * Groups by the given columns and, only on a workflow-enabled timesheet board, sets each
     * account section's workflow status. The cast to AccountCell relies on sections being keyed by
     * account, as in the "account", "issue" grouping of groupResultForTimesheet; sections with a
     * null value are skipped.
     */
    private GroupResult group(CustomerModel customerModel, Result searchResult, String... columns) {
        GroupResult groupResult = searchResult.groupBy(columns);
        if (customerModel.isWorkflowEnabled() && isTimesheetView()) {
            // Attach each account's workflow status for the current period
            for (Section section : groupResult.getSections()) {
                AccountCell account = (AccountCell) section.getValue();
                if (account != null) {
                    // Every account is checked against the same period number: the one containing
                    // the start date of the viewed period.
                    int status = getFactory().getAccountWorkflowService().getWorkflowStatus(account.getKey(), getFactory().getPeriodConfig().getPeriodNumberByDate(getPeriod().getStart()));
                    account.setStatus(status);
                }
            }
        }
        return groupResult;
    }

    @Override
    protected GroupResult groupResultForTimesheet(Result searchResult, CustomerModel customerModel, Context context) {
        setShowBilled(isBillingEnabled());
        return group(customerModel, searchResult, "account", "issue");
    }

    @Override
    GroupResult groupResultForCalendar(Result searchResult, CustomerModel customerModel, Context context) {
        return group(customerModel, searchResult, "date", "account");
    }

    @Override
    GroupResult groupResultForReport(Result searchResult, CustomerModel customerModel, Context context) {
        return group(customerModel, searchResult, "project", "activity", "issue", "worklog");
    }

    @Override
    void buildTableForReports(ReportTable.Builder tableBuilder, CustomerModel contextModel) {
        tableBuilder.addColumn("project").addColumn("activity").addColumn("issue");
    }

    @Override
    public List<Status> getStatuses(Context context, CustomerModel customerModel) {
        // Only a workflow-enabled single account in month view gets a badge, and any status other
        // than review counts as approved. For example, review gives red with "not-approved", and
        // approved gives green with "approved". Otherwise the method returns null.
        if (customerModel.isWorkflowEnabled() && customerModel.getAccount() != null && context.getPeriod().isMonthView()) {
            WorkflowStatus workflowStatus = customerModel.getWorkflowStatus();
            String statusClass = workflowStatus == WorkflowStatus.review ? "red" : "green";
            String statusText = workflowStatus == WorkflowStatus.review ? "not-approved" : "approved";
            Status status = new Status("tempo.timesheet.status.label", "tempo.workflow.status." + statusText, statusClass);
            return Lists.newArrayList(status);
        }
        return null;
    }

    @Override
    protected Actions getActions(Context context, CustomerModel customerModel) {
        // Same precondition as getStatuses; here the period-closed values are recomputed locally
        // instead of being read from the fields.
        if (customerModel.isWorkflowEnabled() && customerModel.getAccount() != null && getPeriod().isMonthView()) {
            PeriodStatusService service = getFactory().getPeriodStatusService();
            Period period = getPeriod();
            boolean periodClosedForUser = !service.isPeriodOpen(period.getCurrentView(), false);
            boolean periodClosedForAdmin = !service.isPeriodOpen(period.getCurrentView(), true);

            WorkflowStatus workflowStatus = customerModel.getWorkflowStatus();
            boolean approveNeeded = workflowStatus == WorkflowStatus.review;
            // The button is disabled in two cases: the account is in review while the period is
            // still open for users, or it is approved while the period is closed for admins. For
            // example, review with a closed user period leaves approval enabled.
            boolean disabled = (workflowStatus == WorkflowStatus.review && !periodClosedForUser) || (workflowStatus == WorkflowStatus.approved && periodClosedForAdmin);
            String action = approveNeeded ? "approve" : "revoke";
            // In review this becomes the approve action, with the account key and the current
            // period view as parameters; the ampersand is written as an HTML entity.
            String actionUrl = "/secure/TempoAccountWorkflow!" + action + ".jspa" +
                    "?accountKey=" + customerModel.getAccount().getKey() +
                    "&amp;period=" + getPeriod().getCurrentView();
            String buttonClass = "tempoaction-open-dialog-form";
            // A disabled button keeps its label and icon but loses the dialog class, and its link
            // becomes "#".
            if (disabled) {
                buttonClass = "disabled no-link";
                actionUrl = "#";
            }
            String buttonText = approveNeeded ? "tempo.actions.approveAccount" : "tempo.actions.revokeApproval";
            Action workflowAction = new Action(actionUrl, "toolbar-trigger first last button " + buttonClass, buttonText);
            workflowAction.setListClass("toolbar-item last");
            workflowAction.setIcon(approveNeeded ? "icon-locked" : "icon-unlocked");
            return new Actions("tempo.actions.moreactions", "", "tempo.actions.moreactions", Lists.newArrayList(workflowAction));
        }
        return null;
    }

    public boolean isPeriodClosedForUser() {
        return periodClosedForUser;
    }

    public boolean isPeriodClosedForAdmin() {
        return periodClosedForAdmin;
    }

    @Override
    public boolean isRequiresAdminAccess() {
        return false;
    }

    @Override
    public boolean isViewingMultipleUsersView() {
        return true;
    }
}
