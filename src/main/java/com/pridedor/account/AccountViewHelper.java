package com.pridedor.account;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.TempoServiceFactory;
import com.pridedor.account.workflow.WorkflowStatus;
import com.pridedor.view.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the account board's model and its issue filter.
 */
public class AccountViewHelper {

    private final TempoServiceFactory factory;
    private final IssueManager issueManager;

    public AccountViewHelper(TempoServiceFactory factory, IssueManager issueManager) {
        this.factory = factory;
        this.issueManager = issueManager;
    }

    /**
     * The accounts named by the comma-separated "accountKey" parameter (blank = none), the account
     * workflow setting and, with one account chosen, its status in the shown period.
     */
    public CustomerModel getContextModel(Context context) {
        Map<String, AccountModel> accounts = factory.getAccountImportManager().getAccountMap();
        Set<String> keys = Sets.newLinkedHashSet();
        for (String key : StringUtils.split(StringUtils.defaultString(context.get("accountKey")), ",")) {
            if (StringUtils.isNotBlank(key)) {
                keys.add(key.trim());
            }
        }
        List<Account> selectedAccounts = Lists.newArrayList();
        for (String key : keys) {
            AccountModel account = accounts.get(key);
            selectedAccounts.add(new Account(key, account == null ? key : account.getName()));
        }
        boolean workflowEnabled = factory.getGlobalConfig().isBillingkeyWorkflowEnabled();
        WorkflowStatus status = null;
        if (selectedAccounts.size() == 1 && context.getPeriod() != null) {
            status = factory.getAccountWorkflowService().getStatus(selectedAccounts.get(0).getKey(), context.getPeriod().getCurrentView());
        }
        return new CustomerModel(context, selectedAccounts, workflowEnabled, status);
    }

    /**
     * The ids of the issues whose account field holds one of the chosen accounts.
     */
    public Set<Long> getIssueFilter(CustomerModel model) {
        Set<String> accountKeys = Sets.newHashSet();
        for (Account account : model.getSelectedAccounts()) {
            accountKeys.add(account.getKey());
        }
        Set<Long> issueIds = Sets.newHashSet();
        CustomField accountField = factory.getAccountCustomFieldManager().getAccountCustomField();
        if (accountField == null) {
            return issueIds;
        }
        for (Issue issue : issueManager.getIssueObjects()) {
            Object accountKey = issue.getCustomFieldValue(accountField);
            if (accountKey != null && accountKeys.contains(accountKey.toString())) {
                issueIds.add(issue.getId());
            }
        }
        return issueIds;
    }

    /**
     * Account details are shown to every user when the setting allows it, else to team leads only.
     */
    public boolean showAccountDetails(User user) {
        return factory.getGlobalConfig().showUsersAccountDetails() || factory.getTeamService().isLead(user);
    }
}
