/*
 * Exercises the REST resource that lists the actions the logged-in user may take on a user's
 * timesheet for a billing period. Helpers log in, call the resource with period type BILLING and
 * view PERIOD, and read labels or URLs out of the XML body. The tests show which actions appear
 * for a plain user, for a lead under each stored timesheet status, with the workflow and scheduler
 * turned off, and for unknown or oddly named users.
 */
package com.pridedor.rest.user.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.properties.PropertyService;
import com.pridedor.scheduler.SchedulerPropertiesImpl;
import com.pridedor.scheduler.SchedulerSettingsHandler;
import com.pridedor.scheduler.TempoSchedulerService;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

class UserTimesheetActionResourceTest extends ContainerTest {

    /**
     * One mock request per test instance; only its context path is set.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeEach
    void boot() {
        // The context path "/jira" prefixes every action URL in the answers.
        request.setContextPath("/jira");
    }

    private Response get(String login, String username, String period) {
        // Login happens on each call, so one test can ask as different users.
        container.login(login);
        return container.getComponent(UserTimesheetActionResource.class).getWorklogActions(request, period, "BILLING", "PERIOD", username);
    }

    private String labels(String login, String username, String period) throws Exception {
        // The labels are joined with commas in the order they appear in the body.
        return StringUtils.join(StringUtils.substringsBetween(body(get(login, username, period)), "<label>", "</label>"), ",");
    }

    private void status(String userKey, String value) throws Exception {
        PropertyService properties = container.getComponent(PropertyService.class);
        // The status is stored as a billing property keyed by user key and period 1226.
        properties.store(properties.generateBillingParameters("Tempo.TimesheetStatus-" + userKey + "-1226"), value);
    }

    @Test
    void userGetsOwnViewLinkWithAToken() throws Exception {
        // jane, a plain user, asks about john.
        Response response = get("jane", "john", "1226");
        assertEquals(200, response.getStatus());
        // The answer is about jane herself, with only her view link; the token differs per call,
        // so it is masked first, and "&" in the URL appears as "&amp;".
        assertEquals("<operations><username>jane</username><displayName>Jane Doe</displayName><title>View User</title><token/><operations>"
                + "<label>View timesheet</label><url>/jira/secure/TempoUserBoard!timesheet.jspa?userId=jane&amp;period=1226</url>"
                + "<title></title><styleClass></styleClass></operations></operations>", body(response).replaceAll("<token>\\w+</token>", "<token/>"));
    }

    @Test
    void leadGetsWorkflowActionsByStoredStatus() throws Exception {
        // The seed turns the timesheet workflow and the close scheduler on.
        status("jane", "review");
        // A timesheet in review gives the lead Approve and Reject.
        assertEquals("View timesheet,Approve,Reject,Grace period,User settings", labels("lead", "jane", "1226"));
        // Without a period, no status is read and no workflow actions are offered.
        assertEquals("View timesheet,Grace period,User settings", labels("lead", "jane", null));
        status("jane", "approved");
        // An approved timesheet offers Reopen instead.
        assertEquals("View timesheet,Reopen,Grace period,User settings", labels("lead", "jane", "1226"));
        // john has no stored status, so only the actions that do not depend on status remain.
        assertEquals("View timesheet,Grace period,User settings", labels("lead", "john", "1226"));
        status("lead", "review");
        // The lead is offered no workflow actions on his own timesheet, even in review.
        assertEquals("View timesheet,Grace period,User settings", labels("lead", "lead", "1226"));
        // The second URL carries username, period, period type and view as escaped query
        // parameters.
        assertEquals("/jira/secure/TempoTimesheetWorkflow!open.jspa?username=jane&amp;period=1226&amp;periodType=BILLING&amp;periodView=PERIOD",
                StringUtils.substringsBetween(body(get("lead", "jane", "1226")), "<url>", "</url>")[1]);

        // The timesheet workflow is turned off in the plugin settings, and the scheduler is saved
        // as disabled.
        container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config").put("Tempo.TimesheetWorkflowEnabled", "false");
        container.getComponent(SchedulerSettingsHandler.class).saveSchedulerSettings(
                new SchedulerPropertiesImpl("<scheduler enabled=\"false\" active=\"true\"/>"), false);
        container.getComponent(TempoSchedulerService.class).getSettings();
        // After that only View timesheet and User settings are left, so Grace period and the
        // workflow actions depend on those settings.
        assertEquals("View timesheet,User settings", labels("lead", "jane", "1226"));
    }

    @Test
    void unknownUserIsNotFoundAndNamesAreEscaped() throws Exception {
        // A username with no user gives status 404.
        assertEquals(404, get("lead", "nobody", "1226").getStatus());
        container.getComponent(UserManager.class).addUser(new User("b&b", "<b>B</b>", "b@example.com"));
        // Both the username and the display name are XML-escaped in the answer.
        assertTrue(body(get("lead", "b&b", "1226")).startsWith("<operations><username>b&amp;b</username><displayName>&lt;b&gt;B&lt;/b&gt;</displayName>"));
    }
}
