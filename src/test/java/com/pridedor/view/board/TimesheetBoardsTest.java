package com.pridedor.view.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.pridedor.view.Action;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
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

        // The 500 rows limit on extra issues counts issues, not worklogs.
        for (int i = 0; i < 500; i++) {
            log("TST-1", "2026-12-07", 60L);
        }
        assertEquals(Long.valueOf(0), totals(timesheet("jane", "TempoUserBoard", "period", "1226", "assigned", "true").getGroupResult()).get("TST-3"));
    }

    /** The period jane's board shows for the request: its selected type and view, its period value and its dates. */
    private String period(String... params) throws Exception {
        String page = render("TempoUserBoard", "timesheet", timesheet("jane", "TempoUserBoard", params), null);
        return StringUtils.join(StringUtils.substringsBetween(page, "<option selected>", "</option>"), " ") + " "
                + StringUtils.substringBetween(page, "name=\"period\" placeholder=\"", "\"") + " " + StringUtils.substringBetween(page, "<h2>", "</h2>");
    }

    @Test
    void userBoardShowsThePeriodOfTheRequestOrTheSavedPreferencesWithTheirFallBacks() throws Exception {
        String month = new SimpleDateFormat("MMyy").format(new Date());
        assertEquals("BILLING PERIOD 1226 01/Dec/26 &ndash; 31/Dec/26", period("periodType", "BILLING", "periodView", "PERIOD", "period", "1226"));
        // An unreadable period id gives the current period.
        assertTrue(period("period", "1399").startsWith("BILLING PERIOD " + month + " "));

        // Weeks start on Sunday by default; the saved view is used when none is asked for.
        assertEquals("BILLING WEEK 2026-12-17 13/Dec/26 &ndash; 19/Dec/26", period("periodView", "WEEK", "period", "2026-12-17"));
        assertEquals("BILLING WEEK 2026-12-02 29/Nov/26 &ndash; 05/Dec/26", period("period", "2026-12-02"));
        assertEquals("BILLING DAY 2026-12-02 02/Dec/26 &ndash; 02/Dec/26", period("periodView", "DAY", "period", "2026-12-02"));
        assertEquals("BILLING DAY 2026-12-03 03/Dec/26 &ndash; 03/Dec/26", period("periodView", "DAY", "period", "2026-12-02", "exact", "03/Dec/26"));

        assertEquals("FLEX 2026-11-30 30/Nov/26 &ndash; 03/Dec/26", period("periodType", "FLEX", "from", "30/Nov/26", "to", "03/Dec/26"));
        // An end before the start drops the flexible dates for the current period of the saved type.
        assertTrue(period("periodType", "FLEX", "from", "03/Dec/26", "to", "30/Nov/26").startsWith("BILLING PERIOD " + month + " "));

        // Not configured, pay periods fall back to billing periods; an unknown type to the saved one.
        assertEquals("BILLING PERIOD 1226 01/Dec/26 &ndash; 31/Dec/26", period("periodType", "PAY", "periodView", "PERIOD", "period", "1226"));
        assertEquals("BILLING PERIOD 1226 01/Dec/26 &ndash; 31/Dec/26", period("periodType", "bogus", "period", "1226"));

        PluginSettings settings = container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config");
        settings.put("Tempo.PayPeriodStart", "15");
        settings.put("Tempo.WeekStart", "2");
        assertEquals("PAY PERIOD 15122026 15/Dec/26 &ndash; 14/Jan/27", period("periodType", "PAY", "periodView", "PERIOD", "period", "15122026"));
        assertEquals("PAY PERIOD 15112026 15/Nov/26 &ndash; 14/Dec/26", period("period", "1226"));
        assertEquals("PAY WEEK 2026-12-17 14/Dec/26 &ndash; 20/Dec/26", period("periodView", "WEEK", "period", "2026-12-17"));
    }

    @Test
    void weekAndDayViewsShowTheCurrentWeekOrDayForAPeriodTheyCannotRead() throws Exception {
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        String shown = new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).format(now);
        assertTrue(period("periodView", "WEEK", "period", "1226").startsWith("BILLING WEEK " + today + " "));
        assertEquals("BILLING DAY " + today + " " + shown + " &ndash; " + shown, period("periodView", "DAY", "period", "1226"));
        // Of the form of a date, but no real date.
        assertTrue(period("periodView", "WEEK", "period", "2026-13-45").startsWith("BILLING WEEK " + today + " "));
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
        // A key of no issue shows no worklogs.
        assertEquals("{}", totals(timesheet("jane", "TempoIssueBoard", "period", "1226", "issue", "NOPE-9").getGroupResult()).toString());
        assertEquals("{}", totals(timesheet("jane", "TempoIssueBoard", "period", "1226", "issue", "NOPE-9", "subtasks", "true").getGroupResult()).toString());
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
    void timesheetStatusFollowsTheLoggedTimeAndAFilterViewHasNoWorkflowActions() throws Exception {
        // The seed's workflow by billing period. December 2040 is still to come and nothing is logged yet.
        assertEquals("not-started workflow.action.getApproval", workflow("jane", "1240"));
        // A period that is over counts as ready, whatever was logged.
        assertEquals("pending-employee workflow.action.getApproval", workflow("jane", "1126"));

        // A saved filter shows its issues alone, and no workflow actions.
        log("OPS-1", "2026-12-04", 3600L);
        TempoViewAction<?> filtered = timesheet("jane", "TempoUserBoard", "period", "1226", "filter", "10000", "activity", "false");
        assertEquals("{TST-1=7200, TST-2=28800, TST-3=0, TST-5=0}", totals(filtered.getGroupResult()).toString());
        assertNull(filtered.getActions());
    }
}
