package com.pridedor.timesheet.action;

import com.atlassian.crowd.embedded.api.User;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Period;
import com.pridedor.service.period.config.PeriodConfig;
import com.pridedor.timesheet.ao.TimesheetStatus.Status;
import com.pridedor.timesheet.ao.TimesheetWorkflowService;
import com.pridedor.user.action.UserDialogAction;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * The timesheet workflow dialog (alias TempoTimesheetWorkflow, linked from the user board and the
 * timesheet actions: username, period, periodType, periodView). Each step takes the user's
 * timesheet of the period from one status to the next: the user submits their own timesheet, an
 * admin (a team lead) takes any step. A blank type or view is BILLING or PERIOD, as on the boards.
 * The POST returns to the user board of that user and period.
 */
public class TimesheetWorkflowAction extends UserDialogAction {

    public TimesheetWorkflowAction(TempoServiceFactory factory) {
        super(factory);
    }

    public String doSubmit() throws GenericEntityException {
        return step("tempo.workflow.action.getApproval", Status.open, Status.review);
    }

    public String doApprove() throws GenericEntityException {
        return step("tempo.actions.approveTimesheet", Status.review, Status.approved);
    }

    public String doReject() throws GenericEntityException {
        return step("tempo.actions.rejectTimesheet", Status.review, Status.open);
    }

    public String doOpen() throws GenericEntityException {
        return step("tempo.actions.openTimesheet", Status.approved, Status.open);
    }

    private String step(String titleKey, Status from, Status to) throws GenericEntityException {
        boolean admin = isAdminForUser();
        User current = getLoggedInUser();
        if (current == null || user == null) {
            return "error";
        }
        String period = param("period");
        String type = StringUtils.defaultIfEmpty(param("periodType"), PeriodConfig.BILLING);
        String view = StringUtils.defaultIfEmpty(param("periodView"), PeriodConfig.VIEW_PERIOD);
        TimesheetWorkflowService service = factory.getTimesheetService();
        // Submit, the one step from open, is also the user's own.
        boolean mayTake = from == Status.open && user.getName().equals(current.getName()) || admin;
        String errorKey = null;
        if (!mayTake) {
            errorKey = "tempo.workflow.error.notallowed";
        } else if (StringUtils.isEmpty(Period.getValidatedPeriod(period, view))) {
            errorKey = "tempo.error.period.invalid";
        } else if (!service.isTimesheetWorkflowEnabled() || service.getUserTimesheetStatus(user, period) != from) {
            errorKey = "tempo.workflow.error.status";
        } else if (isPost()) {
            service.setUserTimesheetStatus(user, period, to);
            return getRedirect("/secure/TempoUserBoard!timesheet.jspa?userId=" + encode(user.getName()) + "&period=" + encode(period)
                    + "&periodType=" + encode(type) + "&periodView=" + encode(view));
        }
        return input(titleKey, errorKey, "tempo.user", user.getDisplayName(), "tempo.period", period);
    }
}
