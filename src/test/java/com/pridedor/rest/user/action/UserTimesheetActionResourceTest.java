package com.pridedor.rest.user.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.Lists;
import com.pridedor.properties.PropertyService;
import com.pridedor.rest.Operation;
import com.pridedor.rest.OperationsWrapper;
import com.pridedor.scheduler.SchedulerPropertiesImpl;
import com.pridedor.scheduler.SchedulerSettingsHandler;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

class UserTimesheetActionResourceTest extends ContainerTest {

    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeEach
    void boot() {
        request.setContextPath("/jira");
    }

    private Response get(String login, String username, String period) {
        container.login(login);
        return container.getComponent(UserTimesheetActionResource.class).getWorklogActions(request, period, "BILLING", "PERIOD", username);
    }

    private String labels(String login, String username, String period) {
        List<String> labels = Lists.newArrayList();
        for (Operation operation : ((OperationsWrapper) get(login, username, period).getEntity()).getOperations()) {
            labels.add(operation.getLabel());
        }
        return String.join(",", labels);
    }

    private void status(String userKey, String value) throws Exception {
        PropertyService properties = container.getComponent(PropertyService.class);
        properties.store(properties.generateBillingParameters("Tempo.TimesheetStatus-" + userKey + "-1226"), value);
    }

    @Test
    void userGetsOwnViewLinkWithTheHostToken() {
        Response response = get("jane", "john", "1226");
        OperationsWrapper wrapper = (OperationsWrapper) response.getEntity();
        assertEquals(200, response.getStatus());
        assertEquals("jane", wrapper.getUsername());
        assertEquals(container.getComponent(XsrfTokenGenerator.class).generateToken(request), wrapper.getToken());
        assertEquals("/jira/secure/TempoUserBoard!timesheet.jspa?userId=jane&amp;period=1226", wrapper.getOperations().get(0).getUrl());
        assertEquals("View timesheet", labels("jane", "john", "1226"));
    }

    @Test
    void leadGetsWorkflowActionsByStoredStatus() throws Exception {
        // The seed turns the timesheet workflow and the close scheduler on.
        status("jane", "review");
        assertEquals("View timesheet,Approve,Reject,Grace period,User settings", labels("lead", "jane", "1226"));
        assertEquals("View timesheet,Grace period,User settings", labels("lead", "jane", null));
        status("jane", "approved");
        assertEquals("View timesheet,Reopen,Grace period,User settings", labels("lead", "jane", "1226"));
        assertEquals("View timesheet,Grace period,User settings", labels("lead", "john", "1226"));
        status("lead", "review");
        assertEquals("View timesheet,Grace period,User settings", labels("lead", "lead", "1226"));
        assertEquals("/jira/secure/TempoTimesheetWorkflow!open.jspa?username=jane&amp;period=1226&amp;periodType=BILLING&amp;periodView=PERIOD",
                ((OperationsWrapper) get("lead", "jane", "1226").getEntity()).getOperations().get(1).getUrl());

        container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config").put("Tempo.TimesheetWorkflowEnabled", "false");
        container.getComponent(SchedulerSettingsHandler.class).saveSchedulerSettings(
                new SchedulerPropertiesImpl("<scheduler enabled=\"false\" active=\"true\"/>"), false);
        container.getComponent(TempoSchedulerService.class).getSettings();
        assertEquals("View timesheet,User settings", labels("lead", "jane", "1226"));
    }

    @Test
    void unknownUserIsNotFoundAndNamesAreEscaped() {
        assertEquals(404, get("lead", "nobody", "1226").getStatus());
        container.getComponent(UserManager.class).addUser(new User("b&b", "<b>B</b>", "b@example.com"));
        OperationsWrapper wrapper = (OperationsWrapper) get("lead", "b&b", "1226").getEntity();
        assertEquals("b&amp;b", wrapper.getUsername());
        assertEquals("&lt;b&gt;B&lt;/b&gt;", wrapper.getDisplayName());
    }
}
