/*
 * Exercises the issue service against the container's seeded issues and users, logged in as jane.
 * It covers summary lookups, the stored internal issue list, watched and assigned issues, saved
 * filters with a result cap and a text filter, the issue picker, and the billing expression that
 * decides whether hours go to accounting. It also checks that a refused estimate change leaves the
 * issue unchanged.
 */
package com.pridedor.issue.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.Status;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.util.UserManager;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigImpl;
import com.pridedor.properties.TempoGlobalConfigService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class IssueServiceImplTest extends ContainerTest {

    /**
     * Both fields are resolved from the container when each test instance is built.
     */
    private final IssueService issueService = container.getComponent(IssueService.class);
    private final User jane = container.getComponent(UserManager.class).getUser("jane");

    /**
     * Runs before each test so that every service call acts as jane.
     */
    @BeforeEach
    void login() {
        container.login("jane");
    }

    @Test
    void issueLookupsInternalWatchedAndAssignedIssues() {
        // The lowercase key still finds the summary of TST-2.
        assertEquals("Fix the database backup", issueService.getIssueSummary("tst-2"));
        container.getComponent(PropertyService.class).saveIssueList("internal", "OPS-1,TST-5,NOPE-1");
        // NOPE-1 is left out of the three stored keys while the remaining order is kept.
        assertEquals("[OPS-1, TST-5]", issueService.getInternalIssues(jane).toString());
        // The same stored list gives no issues for a user that the container's user manager does
        // not hold.
        assertEquals("[]", issueService.getInternalIssues(new User("guest", "Guest", "guest@example.com")).toString());
        assertEquals("[TST-1, TST-2]", issueService.getWatchedIssues(jane, jane).toString());
        assertEquals("[TST-1, TST-3]", issueService.getAssignedIssues(jane, jane).toString());
    }

    @Test
    void savedFiltersWithCapAndTextAndThePicker() {
        assertEquals("[TST-1, TST-2, TST-3, TST-5]", issueService.getIssuesByFilter(10000L).toString());
        // A cap of 1 keeps only the first of the four issues that filter 10000 gives.
        assertEquals("[TST-1]", issueService.getIssuesByFilter(10000L, 1).toString());
        // "Backup" finds TST-2, whose summary has "backup" in lowercase.
        assertEquals("[TST-2]", issueService.getIssuesByFilter(10000L, "Backup", 10).toString());
        assertEquals("[TST-1, TST-3]", issueService.getIssuePickerIssues("login").toString());
    }

    @Test
    void billingExpressionTurnsFieldsIntoTrueOrFalse() {
        // Cast to the implementation for setTempoProperty, which writes one global setting by key.
        TempoGlobalConfigImpl config = (TempoGlobalConfigImpl) container.getComponent(TempoGlobalConfigService.class);
        // A field's name is taken literally: TST-1 has a value in "Cost (EUR)", TST-5 none.
        CustomField cost = new CustomField(10101L, "Cost (EUR)");
        // The field must be registered before TST-1 can be given a value in it.
        container.getComponent(CustomFieldManager.class).addCustomField(cost);
        issueService.getIssue("TST-1").setCustomFieldValue(cost, "120");
        // Each expression with its results for TST-1 (has an account) and TST-5 (no account, description, assignee).
        String[][] cases = {{"No expression", "truetrue"}, {"Account", "truefalse"}, {"description || reporter", "truetrue"},
            {"Account &&", "truetrue"}, {"Cost (EUR)", "truefalse"}};
        // Each pass stores one expression, then joins both results: "truefalse" means TST-1 goes
        // to accounting and TST-5 does not. The expression is the failure message. An empty
        // setting and a dangling "&&" both give true for both issues.
        for (String[] c : cases) {
            config.setTempoProperty("Tempo.BillingRequiredFieldsExpression", c[0]);
            assertEquals(c[1], "" + issueService.doHoursGoToAccountingSystem(issueService.getIssue("TST-1"))
                    + issueService.doHoursGoToAccountingSystem(issueService.getIssue("TST-5")), c[0]);
        }
    }

    @Test
    void setOriginalEstimateRaisesTheHostsRefusal() {
        Issue issue = issueService.getIssue("TST-5");
        // 5400 seconds is 1.5 hours.
        issueService.setOriginalEstimate(jane, issue, 5400L);
        assertEquals(Long.valueOf(5400L), issue.getOriginalEstimate());
        // With status "Closed" (id 6) the host refuses the next estimate change.
        issue.setStatusObject(new Status("Closed", 6L, false));
        assertThrows(RuntimeException.class, () -> issueService.setOriginalEstimate(jane, issue, 60L));
        // After the refusal the earlier estimate is still there.
        assertEquals(Long.valueOf(5400L), issue.getOriginalEstimate());
    }
}
