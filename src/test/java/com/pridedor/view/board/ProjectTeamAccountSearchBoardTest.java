/*
 * Runs the project, team, account and search board actions in the test container as different
 * logins, then checks the rows each finds, the per-user totals, the last view's link and the
 * rendered HTML. `board` logs in, builds a form request that defaults to the December 2026 billing
 * period, creates the action for an alias and runs `doReport` or `doTimesheet`. The command's
 * outcome goes into the shared `result` field, so a test must read `result` before its next
 * `board` call overwrites it. `rows`, `totals` and `lastLink` reduce an action to strings that
 * compare in a fixed order.
 */
package com.pridedor.view.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.ImmutableMap;
import com.pridedor.core.tql.Row;
import com.pridedor.core.tql.UserResult;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigImpl;
import com.pridedor.view.Action;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

class ProjectTeamAccountSearchBoardTest extends ContainerTest {

    /**
     * Outcome of the most recent `board` call ("timesheet", "error", ...). It is overwritten on
     * every call.
     */
    private String result;

    /** Runs the board's timesheet (or report) for the user, on December 2026 unless a period is given. */
    private TempoViewAction<?> board(String user, String alias, String... params) throws Exception {
        container.login(user);
        // The defaults are set first so that any pair in `params` replaces them, because
        // `setParameter` overwrites an existing name.
        MockHttpServletRequest request = form("period", "1226", "periodView", "PERIOD");
        // `params` holds name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        TempoViewAction<?> action = (TempoViewAction<?>) container.createAction(alias);
        action.setRequest(request);
        // Only an explicit view=report runs the report command; every other request runs the
        // timesheet command.
        result = "report".equals(request.getParameter("view")) ? action.doReport() : action.doTimesheet();
        return action;
    }

    /** "issue author" of each row found. */
    private static Set<String> rows(TempoViewAction<?> action) {
        // A sorted set gives a stable `toString` and merges repeats. Many worklogs by one author
        // on one issue count once, so `size()` counts distinct issue/author pairs rather than
        // worklogs.
        Set<String> rows = new TreeSet<String>();
        for (Row row : action.getSearchResult().getRows()) {
            rows.add(row.getString("issueKey") + " " + row.getString("author"));
        }
        return rows;
    }

    /** The total the board shows beside each user. */
    private static Map<String, String> totals(TempoViewAction<?> action) {
        // Sorted by user key so the map prints in a fixed order, e.g. "{jane=100, john=72.73}".
        Map<String, String> totals = new TreeMap<String, String>();
        for (UserResult user : action.getGroupResult().getUserResults()) {
            totals.put(user.getUserKey(), user.getTotal());
        }
        return totals;
    }

    private void config(String key, String value) {
        // Writes straight into the plugin settings stored under "Tempo.Config", so boards built
        // after this call read the new value.
        container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config").put(key, value);
    }

    private static String lastLink(TempoViewAction<?> action) {
        // Takes the final view's first action. An action with no views makes `size() - 1` equal
        // -1, and `get` then throws.
        java.util.List<Action> links = action.getViews().get(action.getViews().size() - 1).getActions();
        return links.isEmpty() ? null : links.get(0).getHref();
    }

    @Test
    void projectBoardShowsEachUsersShareOfTheirPeriodTime() throws Exception {
        TempoViewAction<?> board = board("jane", "TempoProjectBoard", "project", "10000");
        assertEquals("timesheet", result);
        // Three distinct issue/author pairs for the project. The later tests compare this count of
        // 3 against the unfiltered board.
        assertEquals("[TST-1 jane, TST-2 jane, TST-2 john]", rows(board).toString());
        // john logged 1.5h more on OPS, so TST is 4h of his 5.5h
        assertEquals("{jane=100, john=72.73}", totals(board).toString());
        assertEquals("/browse/TST#selectedTab=is.origo.jira.tempo-plugin%3Atempo-project-people-panel", lastLink(board));
    }

    @Test
    void projectFilterPicksVersionOrComponentOfTheProject() throws Exception {
        // The version filter keeps only the version's issues, and each total becomes the share of
        // the user's period time spent there.
        TempoViewAction<?> version = board("jane", "TempoProjectBoard", "project", "10000", "projectFilter", "version", "version", "10000");
        assertEquals("[TST-1 jane]", rows(version).toString());
        assertEquals("{jane=20}", totals(version).toString());
        assertEquals("/browse/TST/fixforversion/10000#selectedTab=is.origo.jira.tempo-plugin%3Atempo-version-people-panel", lastLink(version));
        // a version given without projectFilter still narrows the board
        assertEquals("[TST-1 jane]", rows(board("jane", "TempoProjectBoard", "project", "10000", "version", "10000")).toString());
        TempoViewAction<?> component = board("jane", "TempoProjectBoard", "project", "10000", "projectFilter", "component", "component", "10000");
        assertEquals("[TST-2 jane, TST-2 john]", rows(component).toString());
        // Together with the version case, jane's shares add up: 20 on the version plus 80 on the
        // component gives her whole 100.
        assertEquals("{jane=80, john=72.73}", totals(component).toString());
        // The component filter has no people-panel link, so the last view has no action.
        assertNull(lastLink(component));
        // a filter without its version, or with an archived one, falls back to the whole project
        assertEquals(3, rows(board("jane", "TempoProjectBoard", "project", "10000", "projectFilter", "version")).size());
        assertEquals(3, rows(board("jane", "TempoProjectBoard", "project", "10000", "projectFilter", "version", "version", "10001")).size());
    }

    @Test
    void projectRolesAndReportsLimitNonAdminsToTheirOwnWorklogs() throws Exception {
        // A non-admin's report shows only their own worklogs, while the lead's report below shows
        // all three pairs.
        assertEquals("[TST-1 jane, TST-2 jane]", rows(board("jane", "TempoProjectBoard", "project", "10000", "view", "report")).toString());
        assertEquals(3, rows(board("lead", "TempoProjectBoard", "project", "10000", "view", "report")).size());
        // Stores a SUMS_ONLY project role for jane. After this, her timesheet is also limited to
        // her own rows, while john, who has no such row, still sees all three pairs.
        container.getComponent(OfBizDelegator.class).createValue("TempoProjectRole",
                ImmutableMap.<String, Object>of("project", 10000L, "member", "jane", "role", "SUMS_ONLY"));
        assertEquals("[TST-1 jane, TST-2 jane]", rows(board("jane", "TempoProjectBoard", "project", "10000")).toString());
        assertEquals(3, rows(board("john", "TempoProjectBoard", "project", "10000")).size());
    }

    @Test
    void teamBoardIsForLeadsAndShowsEveryMembersProgress() throws Exception {
        board("jane", "TempoTeamBoard");
        // A login that does not lead a team gets the error result instead of the board.
        assertEquals("error", result);
        TempoViewAction<?> team = board("lead", "TempoTeamBoard");
        assertEquals("timesheet", result);
        assertTrue(render("TempoTeamBoard", result, team, null).contains("<title>Dev Team</title>"));
        // 36000 and 19800 seconds out of 619200 required (23 working days, less the holidays)
        assertEquals("{jane=5.81, john=3.2}", totals(team).toString());
        assertEquals(2 * 619200, team.getGroupResult().getRequired());
    }

    @Test
    void teamBoardKeepsMembersWithoutWorklogsAndShowsWorkflowOfTheMatchingView() throws Exception {
        TempoViewAction<?> week = board("lead", "TempoTeamBoard", "periodView", "WEEK", "period", "2026-12-07");
        // Members with no worklogs in the week still appear, with 0.
        assertEquals("{jane=0, john=0}", totals(week).toString());
        assertEquals(2, week.getGroupResult().getSections().size());
        // 144000 seconds is 40h for each of the two members.
        assertEquals(2 * 144000, week.getGroupResult().getRequired());
        // The seed's workflow by billing period shows no status in a week view; a workflow by week does.
        String page = render("TempoTeamBoard", result, board("lead", "TempoTeamBoard", "periodView", "WEEK", "period", "2026-11-02"), null);
        assertTrue(page.contains(">John Smith (0 %), Required: 40h</td>"), page);
        // Switching the workflow view type to week makes the following week view show each
        // member's timesheet status.
        config("Tempo.TimesheetWorkflowViewType", "week");
        page = render("TempoTeamBoard", result, board("lead", "TempoTeamBoard", "periodView", "WEEK", "period", "2026-11-02"), null);
        assertTrue(page.contains(">John Smith (0 %), Required: 40h, Timesheet: Waiting for the employee</td>"), page);
    }

    @Test
    void accountBoardShowsTheSelectedAccountsWorklogs() throws Exception {
        // Adds a one-hour worklog by john inside the period. It shows up below as "TST-1 john" on
        // the ACME board.
        container.getComponent(OfBizDelegator.class).createValue("Worklog", ImmutableMap.<String, Object>of("issue", 10000L,
                "author", "john", "startdate", Timestamp.valueOf("2026-12-04 09:00:00"), "timeworked", 3600L));
        TempoViewAction<?> acme = board("lead", "TempoAccountBoard", "accountKey", "ACME");
        assertEquals("timesheet", result);
        String page = render("TempoAccountBoard", result, acme, null);
        assertTrue(page.contains("<title>Acme Ltd</title>") && page.contains("<tr><td style=\"padding-left:0em\">Acme Ltd (ACME)</td>"), page);
        assertEquals("[TST-1 jane, TST-1 john]", rows(acme).toString());
        // For a non-admin the account board keeps only their own worklogs.
        assertEquals("[TST-1 jane]", rows(board("jane", "TempoAccountBoard", "accountKey", "ACME")).toString());
        assertEquals("[]", rows(board("lead", "TempoAccountBoard", "accountKey", "OLD")).toString());
        // Keys separated by ", " are read as two accounts, and the rows come from ACME alone.
        assertEquals(2, rows(board("lead", "TempoAccountBoard", "accountKey", "OLD, ACME")).size());
        // With two account keys the action exposes no statuses (null).
        assertNull(board("lead", "TempoAccountBoard", "accountKey", "OLD,ACME").getStatuses());
    }

    /** The account board as the lead sees it. */
    private String accountBoard(String... params) throws Exception {
        // Always the lead's view, and the `result` field is updated before rendering.
        TempoViewAction<?> board = board("lead", "TempoAccountBoard", params);
        return render("TempoAccountBoard", result, board, null);
    }

    @Test
    void accountWorkflowOffersApprovalOnceThePeriodIsClosedForUsersInMonthView() throws Exception {
        // The seed turns the account workflow on.
        String approve = "<p>Status: <span class=\"red\">Not approved</span></p>\n"
                + "<p class=\"\">More actions: <a href=\"%s\" class=\"toolbar-trigger first last button %s\">Approve account</a>";
        // While the period is open to users, the approve button is rendered with "#" and the
        // disabled classes.
        assertTrue(accountBoard("accountKey", "ACME").contains(String.format(approve, "#", "disabled no-link")));
        // Marks period 1226 as closed for users. After this, the same board links the button to
        // the approve action for that account and period.
        container.getComponent(PropertyService.class).savePeriodStatusXml("<periods><period id=\"1226\" userOpen=\"false\"/></periods>");
        assertTrue(accountBoard("accountKey", "ACME").contains(String.format(approve,
                "/secure/TempoAccountWorkflow!approve.jspa?accountKey=ACME&amp;period=1226", "tempoaction-open-dialog-form")));
        // In a week view no account status or approve action is rendered, even for a closed
        // period.
        String week = accountBoard("accountKey", "ACME", "periodView", "WEEK", "period", "2026-12-01");
        assertFalse(week.contains("Status:") || week.contains("Approve account"), week);
    }

    @Test
    void searchBoardMatchesCriteriaAndFindsInvalidWorklogs() throws Exception {
        TempoViewAction<?> search = board("lead", "TempoSearchBoard", "user", "john", "project", "TST");
        assertEquals("timesheet", result);
        assertEquals("[TST-2 john]", rows(search).toString());
        // An issue criterion returns every author's worklogs on that issue.
        assertEquals("[TST-2 jane, TST-2 john]", rows(board("lead", "TempoSearchBoard", "issue", "TST-2")).toString());
        // a user criterion does not widen a non-admin's search
        assertEquals("[TST-1 jane, TST-2 jane]", rows(board("jane", "TempoSearchBoard", "user", "john")).toString());
        // only TST-1 has an account, so the other worklogs are invalid
        assertEquals("[OPS-1 john, TST-2 jane, TST-2 john]", rows(board("lead", "TempoSearchBoard", "searchType", "invalid")).toString());
        TempoViewAction<?> own = board("jane", "TempoSearchBoard", "searchType", "invalid", "project", "OPS");
        // For a non-admin the invalid search still returns only their own worklogs.
        assertEquals("[TST-2 jane]", rows(own).toString());
        assertTrue(render("TempoSearchBoard", result, own, null).contains("<tr><td style=\"padding-left:0em\"><a href=\"/browse/TST-2\">TST-2</a> Fix the database backup</td>"));
    }

    @Test
    void teamBoardShowsEachMembersRequiredHoursAndTimesheetStatus() throws Exception {
        // The global config is changed in place between two renders of the same November period,
        // to show the status suffix appearing only when the workflow is enabled.
        TempoGlobalConfigImpl config = container.getComponent(TempoGlobalConfigImpl.class);
        config.setTempoProperty("Tempo.TimesheetWorkflowEnabled", "false");
        TempoViewAction<?> team = board("lead", "TempoTeamBoard", "period", "1126");
        String page = render("TempoTeamBoard", result, team, null);
        assertTrue(page.contains(">Jane Doe (0 %), Required: 168h</td>"), page);
        // The seed's workflow by billing period.
        config.setTempoProperty("Tempo.TimesheetWorkflowEnabled", "true");
        team = board("lead", "TempoTeamBoard", "period", "1126");
        page = render("TempoTeamBoard", result, team, null);
        assertTrue(page.contains(">Jane Doe (0 %), Required: 168h, Timesheet: Waiting for the employee</td>"), page);
    }

    @Test
    void projectBoardLinksToTheAgileBoardOnlyWhenTheHostHasItsPlugInEnabled() throws Exception {
        assertTrue(lastLink(board("lead", "TempoProjectBoard", "project", "10000")).endsWith("tempo-project-people-panel"));
        // Once that plug-in key is enabled, the project board's last link points to the agile
        // board for the project instead of the people panel.
        container.getComponent(PluginAccessor.class).enablePlugin("com.pyxis.greenhopper.jira");
        assertEquals("/secure/ProjectBoard.jspa?selectedProjectId=10000", lastLink(board("lead", "TempoProjectBoard", "project", "10000")));
    }
}
