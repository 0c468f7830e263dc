package com.pridedor.account;

import com.google.common.collect.Lists;
import com.pridedor.account.workflow.WorkflowStatus;
import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The account board: the worklogs on the selected accounts, with the account workflow status of
 * the period when the workflow is enabled.
 */
public class CustomerModel extends ContextModel {

    private final Collection<Account> selectedAccounts;
    private final boolean workflowEnabled;
    private final WorkflowStatus workflowStatus;

    public CustomerModel(Context context, Collection<Account> selectedAccounts, boolean workflowEnabled, WorkflowStatus workflowStatus) {
        super(context);
        this.selectedAccounts = selectedAccounts;
        this.workflowEnabled = workflowEnabled;
        this.workflowStatus = workflowStatus;
    }

    @Override
    public String getAlias() {
        return "TempoAccountBoard";
    }

    @Override
    public String getHeader() {
        Account account = getAccount();
        return account == null ? getText("tempo.accounts.account") : account.getName();
    }

    /**
     * The selected account keys as the comma-separated "accountKey" parameter.
     */
    @Override
    public String getNavigationHtml() {
        List<String> keys = Lists.newArrayList();
        for (Account account : selectedAccounts) {
            keys.add(account.getKey());
        }
        return keys.isEmpty() ? "" : navigationParam("accountKey", StringUtils.join(keys, ","));
    }

    @Override
    public String getSubType() {
        return "tempo.accounts.account";
    }

    public Collection<Account> getSelectedAccounts() {
        return selectedAccounts;
    }

    /**
     * The chosen account when exactly one is selected, else null.
     */
    public Account getAccount() {
        return selectedAccounts.size() == 1 ? selectedAccounts.iterator().next() : null;
    }

    public boolean isWorkflowEnabled() {
        return workflowEnabled;
    }

    public WorkflowStatus getWorkflowStatus() {
        return workflowStatus;
    }
}
