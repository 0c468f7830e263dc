package com.pridedor.account.workflow;

import com.pridedor.TempoServiceFactory;
import com.pridedor.view.TempoDialogAction;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * The account workflow dialog (alias TempoAccountWorkflow, linked from the account board:
 * accountKey, period): approves or revokes the account for the period, then returns to the account
 * board of that account and period.
 */
public class AccountWorkflowAction extends TempoDialogAction {

    public AccountWorkflowAction(TempoServiceFactory factory) {
        super(factory);
    }

    public String doApprove() throws GenericEntityException {
        return step("tempo.actions.approveAccount", true);
    }

    public String doRevoke() throws GenericEntityException {
        return step("tempo.actions.revokeApproval", false);
    }

    private String step(String titleKey, boolean approve) throws GenericEntityException {
        if (getLoggedInUser() == null) {
            return "error";
        }
        String accountKey = param("accountKey");
        String period = param("period");
        if (isPost()) {
            if (approve) {
                factory.getAccountWorkflowService().approve(accountKey, period);
            } else {
                factory.getAccountWorkflowService().revoke(accountKey, period);
            }
            return getRedirect("/secure/TempoAccountBoard!timesheet.jspa?accountKey=" + encode(accountKey) + "&period=" + encode(period));
        }
        return input(titleKey, null, "tempo.accounts.account", accountKey, "tempo.period", period);
    }
}
