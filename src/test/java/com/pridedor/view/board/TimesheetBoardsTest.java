package com.pridedor.view.board;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.ImmutableMap;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.IssueCell;
import com.pridedor.core.tql.Section;
import com.pridedor.core.tql.UserResult;
import com.pridedor.properties.PropertyService;
import com.pridedor.view.Action;

import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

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

    /** Each top section's value (issue key or user key) with its worked seconds. */
    private static Map<String, Long> totals(GroupResult result) {
        Map<String, Long> totals = new TreeMap<String, Long>();
        for (Section section : result.getSections()) {
            Object value = section.getValue();
            String name = value instanceof IssueCell ? ((IssueCell) value).getIssue().getKey()
                    : value instanceof UserResult ? ((UserResult) value).getUserKey() : String.valueOf(value);
            totals.put(name, section.getTotal());
        }
        return totals;
    }

    private void log(String issue, String day, long seconds) {
        container.getComponent(WorklogManager.class).create(container.getComponent(IssueManager.class).getIssueObject(issue), "jane", "Tests",
                Timestamp.valueOf(day + " 09:00:00"), seconds, null, null);
    }

    @Test
    void userBoardShowsJanesDecemberByIssueWithAssignedAndClosedIssuesAndEachUsersRequiredTime() throws Exception {
        // TST-4 is resolved; worklogs outside the period or without time show nowhere.
        log("TST-4", "2026-12-04", 3600L);
        log("TST-5", "2026-11-30", 600L);
        log("TST-5", "2026-12-04", 0L);
        TempoViewAction<?> action = timesheet("jane", "TempoUserBoard", "period", "1226", "activity", "false", "assigned", "true");
        GroupResult result = action.getGroupResult();
        assertEquals("{TST-1=7200, TST-2=28800, TST-3=0, closed=3600}", totals(result).toString());
        assertEquals(39600L, result.getTotal());
        assertEquals(31, result.getDays().size());
        assertEquals(7200L, result.getDays().get(0).getSeconds());
        assertEquals(28800L, result.getDays().get(1).getSeconds());
        assertEquals(3600L, result.getDays().get(3).getSeconds());
        // 21 work days of 8h and Christmas Eve's 4h; Christmas Day is off.
        assertEquals(21 * 28800L + 14400L, result.getRequired());
        // Weeks start on Sunday: 1-5 Dec, two full weeks, Christmas week (3 days and a half), 28-31 Dec.
        assertEquals("[115200, 144000, 144000, 100800, 115200]", action.getPeriod().getWeekHours().values().toString());

        // john works half days: 4h a weekday, Christmas Eve's 4h included.
        OfBizDelegator delegator = container.getComponent(OfBizDelegator.class);
        delegator.createValue("TempoWorkloadScheme", ImmutableMap.<String, Object>builder().put("id", 2L).put("name", "Half")
                .put("defaultScheme", "false").put("monday", 14400L).put("tuesday", 14400L).put("wednesday", 14400L)
                .put("thursday", 14400L).put("friday", 14400L).put("saturday", 0L).put("sunday", 0L).build());
        delegator.createValue("TempoWorkloadSchemeMember", ImmutableMap.<String, Object>of("id", 1L, "schemeId", 2L, "member", "john"));
        assertEquals(22 * 14400L, timesheet("lead", "TempoUserBoard", "period", "1226", "userId", "john").getGroupResult().getRequired());
    }

    @Test
    void issueBoardShowsTheLastViewedIssueByUserOrAnIssueWithItsSubTasks() throws Exception {
        GroupResult lastViewed = timesheet("jane", "TempoIssueBoard", "period", "1226").getGroupResult();
        assertEquals("{jane=28800, john=14400}", totals(lastViewed).toString());

        log("TST-3", "2026-12-04", 3600L);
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
