package com.pridedor.view.board;

import static com.pridedor.core.tql.ResultTest.totals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.properties.PropertyService;
import com.pridedor.view.Action;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class TimesheetBoardsTest extends ContainerTest {

    private TempoViewAction<?> timesheet(String login, String alias, String... params) throws Exception {
        container.login(login);
        TempoViewAction<?> action = (TempoViewAction<?>) container.createAction(alias);
        action.setRequest(form(params));
        assertEquals("timesheet", action.doTimesheet());
        return action;
    }

    @Test
    void userBoardShowsJanesDecemberByIssueWithAssignedIssuesAndRequiredTime() throws Exception {
        TempoViewAction<?> action = timesheet("jane", "TempoUserBoard", "period", "1226", "activity", "false", "assigned", "true");
        GroupResult result = action.getGroupResult();
        assertEquals("{TST-1=7200, TST-2=28800, TST-3=0}", totals(result).toString());
        assertEquals(36000L, result.getTotal());
        assertEquals(31, result.getDays().size());
        assertEquals(7200L, result.getDays().get(0).getSeconds());
        assertEquals(28800L, result.getDays().get(1).getSeconds());
        // 21 work days of 8h and Christmas Eve's 4h; Christmas Day is off.
        assertEquals(21 * 28800L + 14400L, result.getRequired());
        // Weeks start on Sunday: 1-5 Dec, two full weeks, Christmas week (3 days and a half), 28-31 Dec.
        assertEquals("[115200, 144000, 144000, 100800, 115200]", action.getPeriod().getWeekHours().values().toString());
    }

    @Test
    void issueBoardShowsTheLastViewedIssueByUserOrAnIssueWithItsSubTasks() throws Exception {
        GroupResult lastViewed = timesheet("jane", "TempoIssueBoard", "period", "1226").getGroupResult();
        assertEquals("{jane=28800, john=14400}", totals(lastViewed).toString());

        IssueManager issues = container.getComponent(IssueManager.class);
        container.getComponent(WorklogManager.class).create(issues.getIssueObject("TST-3"), "jane", "Tests",
                Timestamp.valueOf("2026-12-04 09:00:00"), 3600L, null, null);
        assertEquals("{TST-1=7200, TST-3=3600}",
                totals(timesheet("jane", "TempoIssueBoard", "period", "1226", "issue", "TST-1", "subtasks", "true").getGroupResult()).toString());
        assertEquals("{jane=7200}",
                totals(timesheet("jane", "TempoIssueBoard", "period", "1226", "issue", "TST-1", "subtasks", "false").getGroupResult()).toString());
    }

    private String workflow(String login, String period) throws Exception {
        TempoViewAction<?> action = timesheet(login, "TempoUserBoard", "period", period, "userId", "jane");
        StringBuilder actions = new StringBuilder(action.getStatuses().get(0).getCssClass());
        for (Action each : action.getActions().getActions()) {
            actions.append(' ').append(each.getText().replace("tempo.", "")).append(each.getHref().equals("#") ? "(off)" : "");
        }
        return actions.toString();
    }

    @Test
    void timesheetStatusAndWorkflowActionsFollowTheStoredStatusAndLoggedTime() throws Exception {
        PluginSettings settings = container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config");
        settings.put("Tempo.TimesheetWorkflowEnabled", "true");
        settings.put("Tempo.TimesheetWorkflowViewType", "period");
        // December 2040 is still to come and nothing is logged yet.
        assertEquals("not-started workflow.action.getApproval", workflow("jane", "1240"));
        // A period that is over counts as ready, whatever was logged.
        assertEquals("pending-employee workflow.action.getApproval", workflow("jane", "1126"));

        PropertyService properties = container.getComponent(PropertyService.class);
        properties.store(properties.generateBillingParameters("Tempo.TimesheetStatus-jane-1240"), "review");
        assertEquals("pending-manager workflow.action.getApproval(off)", workflow("jane", "1240"));
        assertEquals("pending-manager actions.approveTimesheet actions.rejectTimesheet", workflow("lead", "1240"));
        properties.store(properties.generateBillingParameters("Tempo.TimesheetStatus-jane-1240"), "approved");
        assertEquals("approved actions.openTimesheet", workflow("lead", "1240"));
    }
}
