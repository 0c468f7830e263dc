package com.pridedor.account;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.pridedor.TempoServiceFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Finds the account custom field: the one whose id is configured, else the one named "Account".
 * An issue's value of that field is the key of its account.
 */
public class AccountCustomFieldManager {

    private static final Logger log = Logger.getLogger(AccountCustomFieldManager.class);

    private static final String ACCOUNT_CUSTOM_FIELD_NAME = "Account";

    private final TempoServiceFactory factory;
    private final CustomFieldManager customFieldManager;

    public AccountCustomFieldManager(TempoServiceFactory factory, CustomFieldManager customFieldManager) {
        this.factory = factory;
        this.customFieldManager = customFieldManager;
    }

    /**
     * Null when there is no account custom field.
     */
    public CustomField getAccountCustomField() {
        String customFieldId = factory.getGlobalConfig().getAccountCustomFieldId();
        if (StringUtils.isNotBlank(customFieldId)) {
            try {
                return customFieldManager.getCustomFieldObject(Long.valueOf(customFieldId.trim()));
            } catch (NumberFormatException e) {
                log.error("Invalid account custom field id: " + customFieldId);
            }
        }
        return customFieldManager.getCustomFieldObjectByName(ACCOUNT_CUSTOM_FIELD_NAME);
    }

    /**
     * The account whose key is the issue's account field value, or null when the issue has none
     * or the key is not among the accounts.
     */
    public AccountModel getCurrentAccountModel(Issue issue) {
        CustomField accountField = getAccountCustomField();
        if (issue == null || accountField == null) {
            return null;
        }
        Object accountKey = issue.getCustomFieldValue(accountField);
        if (accountKey == null) {
            return null;
        }
        return factory.getAccountImportManager().getAccountMap().get(accountKey.toString());
    }
}
