/*
 * Runs the board actions' commands on period 1226 the way the host does and checks what each view
 * builds: the report's grouping columns and totals, optional column toggles, worklog sorting, the
 * print forms and the Excel export. run creates a fresh action for each call and sets its request
 * on the thread as well as on the action. It leaves the request and the command's result in fields
 * for the assertions, for rendering and for the Excel servlet. Each test starts logged in as jane;
 * tests that need the team board or other users' boards log in as lead. The thread's request is
 * cleared after each test.
 */
package com.pridedor.view.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.google.common.collect.Lists;
import com.pridedor.core.tql.Row;
import com.pridedor.core.tql.Section;
import com.pridedor.core.tql.WorklogCell;
import com.pridedor.properties.PropertyService;
import com.pridedor.view.Action;
import com.pridedor.view.Actions;
import com.pridedor.view.Column;
import com.pridedor.view.excel.WorklogExcelServlet;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.ContainerTest;

/** Jobs 20-24: report, worklogs, calendar, print and Excel views of the boards, on December 2026. */
class BoardViewsTest extends ContainerTest {

    /**
     * Request and result of the last run, read by later assertions, by rendering and by the Excel
     * servlet.
     */
    private MockHttpServletRequest request;
    private String result;

    @BeforeEach
    void login() {
        container.login("jane");
    }

    @AfterEach
    void clearRequest() {
        // Clears the request set by run so it does not carry into the next test on the same
        // thread.
        ExecutingHttpRequest.set(null);
    }

    /** Runs the command on a fresh board action with the parameters (name, value, ...). */
    private TempoViewAction<?> run(String alias, String command, String... params) throws Exception {
        TempoViewAction<?> action = (TempoViewAction<?>) container.createAction(alias);
        request = form(params);
        // Every run adds period 1226, so callers pass only the other parameters.
        request.addParameter("period", "1226");
        // Set on the thread as well as on the action before the command runs; clearRequest undoes
        // it.
        ExecutingHttpRequest.set(request);
        action.setRequest(request);
        // The command picks the method by name, so "reportPrint" calls doReportPrint.
        result = (String) action.getClass().getMethod("do" + StringUtils.capitalize(command)).invoke(action);
        return action;
    }

    /**
     * Columns with an empty field still count, so a blank column shows as ",," and a trailing one
     * as a final comma.
     */
    private static String fields(TempoViewAction<?> action) {
        List<String> fields = Lists.newArrayList();
        for (Column column : action.getReportTable().getGroupColumns()) {
            fields.add(column.getField());
        }
        return StringUtils.join(fields, ",");
    }

    /** The active columns' fields and orders. */
    private static String active(TempoViewAction<?> action) {
        String active = "";
        for (Column column : action.getReportTable().getGroupColumns()) {
            // No separator: one active column gives "updated DESC", and two would run together.
            active += column.isActive() ? column.getField() + " " + column.getOrder() : "";
        }
        return active;
    }

    private static List<Object> worked(List<Row> rows) {
        List<Object> worked = Lists.newArrayList();
        for (Row row : rows) {
            worked.add(row.getValue("worked"));
        }
        return worked;
    }

    /**
     * Null when no view toggle has that text, as checked for the status column.
     */
    private static Action toggle(TempoViewAction<?> action, String text) {
        for (Actions group : action.getViews()) {
            for (Action toggle : group.getActions()) {
                if (text.equals(toggle.getText())) {
                    return toggle;
                }
            }
        }
        return null;
    }

    @Test
    void reportGroupsAsEachBoardNames() throws Exception {
        TempoViewAction<?> user = run("TempoUserBoard", "report");
        assertEquals("report", result);
        // Jane's board groups by project, activity and issue, followed by the other columns.
        assertEquals("project,activity,issue,comment,,initials,account,originalEstimate,remainingEstimate,planned,worked,billed,", fields(user));
        Section project = user.getGroupResult().getSections().get(0);
        assertEquals("Test Project", ((Project) project.getValue()).getName());
        // 7200 s (2 hours) in the first section two levels under the first project; the whole
        // board holds 36000 s, 10 hours.
        assertEquals(7200L, project.getSections().get(0).getSections().get(0).getTotal());
        assertEquals(36000L, user.getGroupResult().getTotal());

        container.login("lead");
        String[][] boards = {{"TempoSearchBoard", "author,activity,issue"}, {"TempoIssueBoard", "issue,author,"},
                {"TempoProjectBoard", "project,activity,issue"}, {"TempoTeamBoard", "author,activity,issue"}};
        // board keeps the last board run, the team board, for the total checked after the loop.
        TempoViewAction<?> board = null;
        for (String[] names : boards) {
            board = run(names[0], "report");
            // Each board's own grouping comes first, then the comment column.
            assertTrue(fields(board).startsWith(names[1] + ",comment,"), names[0]);
            // Boards grouped by author list jane first.
            if (names[1].startsWith("author")) {
                assertEquals("jane", board.getGroupResult().getSections().get(0).getValue(), names[0]);
            }
        }
        // 55800 s / 3600 = 15.5 hours, the same total the team board's Excel sheet shows below.
        assertEquals(55800L, board.getGroupResult().getTotal());
    }

    @Test
    void togglesSwitchOptionalColumnsAndAreSaved() throws Exception {
        PropertyService properties = container.getComponent(PropertyService.class);
        // Defines a "phase" worklog attribute and sets it to Design on worklog 10000.
        properties.saveWorklogAttributesXMLFile("<attributes><attribute key=\"phase\" name=\"Phase\" type=\"INPUT_FIELD\" required=\"false\"/></attributes>");
        properties.saveWorklogAttributes("phase=Design", 10000L);

        // Turns off the account and original estimate columns and turns on external and phase.
        TempoViewAction<?> report = run("TempoUserBoard", "report", "account", "false", "originalEstimate", "false",
                "external", "true", "show_worklog_attribute:phase", "true");
        String expected = "project,activity,issue,comment,,initials,remainingEstimate,planned,worked,billed,external,phase,";
        assertEquals(expected, fields(report));
        String url = "/secure/TempoUserBoard!report.jspa?v=1&amp;periodType=BILLING&amp;periodView=PERIOD&amp;period=1226&amp;";
        // Each toggle link flips its column: account is off, so its link sets account=true, while
        // the shown remaining estimate links to false.
        assertEquals(url + "account=true", toggle(report, "Account").getHref());
        assertEquals(url + "remainingEstimate=false", toggle(report, "tempo.sum.remaining.estimate").getHref());
        assertEquals(url + "show_worklog_attribute:phase=false", toggle(report, "Phase").getHref());
        // No status toggle is offered in the report.
        assertNull(toggle(report, "tempo.report.label.status"));

        // The switches are kept as preferences; the worklogs view has no planned column.
        assertEquals(expected, fields(run("TempoUserBoard", "reportPrint")));
        // Sorted by date ascending; the first row carries the Design phase value.
        TempoViewAction<?> worklogs = run("TempoUserBoard", "worklogs", "field", "date", "order", "ASC");
        assertEquals("issueType,issueKey,issueSummary,date,comment,,initials,remainingEstimate,worked,billed,external,phase,status,", fields(worklogs));
        Row first = worklogs.getSortedResult().getRows().get(0);
        assertEquals("Design", ((WorklogCell) first.getValue("worklog")).getAttribute("phase"));
    }

    @Test
    void worklogsSortByRequestedOrSavedFieldAndMarkIt() throws Exception {
        // Default: updated, DESC; the column is active once shown.
        TempoViewAction<?> worklogs = run("TempoUserBoard", "worklogs", "updated", "true", "created", "true");
        assertEquals("worklogs", result);
        assertEquals("billed,created,updated,status,", StringUtils.substringAfter(fields(worklogs), "worked,"));
        assertEquals("updated DESC", active(worklogs));

        worklogs = run("TempoUserBoard", "worklogs", "field", "worked", "order", "ASC");
        // Ascending by worked: 7200 s before 28800 s.
        assertEquals(Lists.newArrayList(7200L, 28800L), worked(worklogs.getSortedResult().getRows()));
        // Saved per board: the next visit and the print form sort the same way.
        for (String command : new String[] {"worklogs", "worklogsPrint"}) {
            worklogs = run("TempoUserBoard", command);
            assertEquals(Lists.newArrayList(7200L, 28800L), worked(worklogs.getSortedResult().getRows()));
            assertTrue(fields(worklogs).endsWith("worked,billed,created,updated,status,"), fields(worklogs));
        }
        assertEquals("worked ASC", active(run("TempoUserBoard", "worklogs")));
        // Explicit parameters override the saved sort; by date descending the 28800 s worklog of
        // the 2nd comes before the 7200 s one of the 1st.
        assertEquals(Lists.newArrayList(28800L, 7200L), worked(run("TempoUserBoard", "worklogs", "field", "date", "order", "DESC").getSortedResult().getRows()));
    }

    @Test
    void printFormsRenderWithoutToolbars() throws Exception {
        // Each print command paired with the result name it returns.
        String[][] prints = {{"timesheetPrint", "timesheetprint"}, {"reportPrint", "reportprint"},
                {"worklogsPrint", "worklogsprint"}, {"calendarPrint", "calendarprint"}};
        for (String[] print : prints) {
            TempoViewAction<?> action = run("TempoUserBoard", print[0]);
            assertEquals(print[1], result);
            // Print forms have no view toggles.
            assertNull(action.getViews());
            String html = render("TempoUserBoard", result, action, request);
            // Rendered in the bare layout and without any links.
            assertTrue(html.contains("Login form layout"), print[0]);
            assertFalse(html.contains("<a href"), print[0]);
        }
        // The team board is for leads: jane gets its error, not an empty print form.
        for (String[] print : prints) {
            run("TempoTeamBoard", print[0]);
            assertEquals("error", result, print[0]);
        }
    }

    @Test
    void excelWorkbookIsLeftInSessionAndSentAsAttachment() throws Exception {
        container.login("lead");
        // Sorted by worked ascending, which gives the order of hours checked below.
        run("TempoTeamBoard", "excel", "field", "worked", "order", "ASC");
        assertEquals("redirect:/plugins/servlet/tempo-getWorklogExcel/", result);
        // The workbook is left in the session under the file name "Dev Team - 1226.xls", and the
        // redirect leads to the servlet that sends it.
        assertEquals("Dev Team - 1226.xls", request.getSession().getAttribute("tempoExcelWorkbookFileName"));

        final String[] type = new String[1];
        // setContentType is overridden only to record the value in the holder array, which the
        // anonymous class can write to.
        MockHttpServletResponse response = new MockHttpServletResponse() {
            @Override
            public void setContentType(String contentType) {
                type[0] = contentType;
            }
        };
        // The servlet gets the same request, so it finds the session that the excel command
        // filled.
        new WorklogExcelServlet().service(request, response);
        assertEquals("application/vnd.ms-excel", type[0]);
        assertEquals("attachment; filename=\"Dev Team - 1226.xls\"", response.getHeader("Content-Disposition"));
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        assertEquals("1226", sheet.getSheetName());
        assertEquals("Date", sheet.getRow(0).getCell(0).getStringCellValue());
        // Header in row 0, four worklogs in rows 1 to 4, total in row 5.
        assertEquals(5, sheet.getLastRowNum());
        double[] hours = {1.5, 2, 4, 8};
        for (int i = 0; i < hours.length; i++) {
            // Column 4 holds hours: 1.5 + 2 + 4 + 8 = 15.5, the total checked in row 5.
            assertEquals(hours[i], sheet.getRow(i + 1).getCell(4).getNumericCellValue());
        }
        assertEquals("John Smith", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("OPS-1", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("Total", sheet.getRow(5).getCell(0).getStringCellValue());
        assertEquals(15.5, sheet.getRow(5).getCell(4).getNumericCellValue());

        // Without a workbook in the session there is nothing to send.
        response = new MockHttpServletResponse();
        // A fresh request has no workbook in its session, so the servlet answers 404.
        new WorklogExcelServlet().service(new MockHttpServletRequest("GET", "/"), response);
        assertEquals(404, response.getStatus());
    }

    @Test
    void calendarGroupsByDateInDateOrder() throws Exception {
        // Rows come by issue: TST-1 on the 1st and 15th, TST-2 on the 2nd and 14th.
        IssueManager issues = container.getComponent(IssueManager.class);
        WorklogManager worklogs = container.getComponent(WorklogManager.class);
        // Adds an hour on 15 Dec to TST-1 and one on 14 Dec to TST-2, so the issue order and the
        // date order differ.
        worklogs.create(issues.getIssueObject("TST-1"), "jane", "Work", new LocalDate(2026, 12, 15).toDate(), 3600L, null, null);
        worklogs.create(issues.getIssueObject("TST-2"), "jane", "Work", new LocalDate(2026, 12, 14).toDate(), 3600L, null, null);
        TempoViewAction<?> calendar = run("TempoUserBoard", "calendar");
        assertEquals("calendar", result);
        List<Object> days = Lists.newArrayList();
        for (Section day : calendar.getGroupResult().getSections()) {
            // Each section's value is its day; it is recorded as day of month=total seconds.
            days.add(new LocalDate(day.getValue()).getDayOfMonth() + "=" + day.getTotal());
        }
        // Days come in date order with their totals; the 1st and 2nd come from the seeded
        // worklogs.
        assertEquals("[1=7200, 2=28800, 14=3600, 15=3600]", days.toString());
        // The calendar's first view action links to its print form.
        assertTrue(calendar.getViews().get(0).getActions().get(0).getHref().startsWith("/secure/TempoUserBoard!calendarPrint.jspa"));
    }
}
