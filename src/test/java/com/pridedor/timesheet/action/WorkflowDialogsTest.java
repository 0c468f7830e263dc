/*
 * Drives the timesheet and account workflow dialogs through the same do-methods the host calls. It
 * checks the result string, the dialog text, the statuses and actions on the boards, and whether
 * the worklog resource accepts new work. run keeps the last dialog and its alias in fields so page
 * can render it, and follow replays links taken from board actions or from the actions resource.
 * Logging goes through WorklogsResource as jane, so a submitted timesheet shows up as a "false"
 * answer for dates inside it.
 */
package com.pridedor.timesheet.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridedor.properties.TempoGlobalConfigImpl;
import com.pridedor.properties.TempoGlobalConfigService;
import com.pridedor.rest.user.action.UserTimesheetActionResource;
import com.pridedor.view.Action;
import com.pridedor.view.TempoDialogAction;
import com.pridedor.view.board.TempoViewAction;

import is.origo.jira.plugin.rest.WorklogsResource;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

/** The timesheet and account workflow dialogs, run as the host runs them, seen on the boards and in logging work. */
class WorkflowDialogsTest extends ContainerTest {

    /**
     * Parameters as alternating names and values: jane's billing timesheet for period 1226 in the
     * period view.
     */
    private static final String[] DECEMBER = {"username", "jane", "period", "1226", "periodType", "BILLING", "periodView", "PERIOD"};
    /**
     * Redirect back to jane's board, which a step returns once it has been taken.
     */
    private static final String BACK = "redirect:/secure/TempoUserBoard!timesheet.jspa?userId=jane&period=1226&periodType=BILLING&periodView=PERIOD";

    private TempoDialogAction dialog;
    private String alias;

    /**
     * login may be null to run anonymously. As the tests show, a GET submit returns the "input"
     * form while POST takes the step. The step name picks the action method, so "submit" calls
     * doSubmit, and its String result is returned.
     */
    private String run(String login, String method, String alias, String step, String... params) throws Exception {
        container.login(login);
        this.alias = alias;
        dialog = (TempoDialogAction) container.createAction(alias);
        MockHttpServletRequest request = form(params);
        request.setMethod(method);
        dialog.setRequest(request);
        // Reflection lets one helper call any step by name; a step without a matching method
        // throws NoSuchMethodException.
        return (String) dialog.getClass().getMethod("do" + StringUtils.capitalize(step)).invoke(dialog);
    }

    private String step(String login, String method, String step) throws Exception {
        return run(login, method, "TempoTimesheetWorkflow", step, DECEMBER);
    }

    /** The text of the dialog the last run shows. */
    private String page() throws Exception {
        // Tags are stripped so text spread across elements, such as "User: Jane Doe\nPeriod:
        // 1226", can be matched as plain lines.
        return render(alias, "input", dialog, null).replaceAll("<[^>]+>", "");
    }

    /** Runs a dialog's link as written into a page ("&amp;" between parameters). */
    private String follow(String login, String link) throws Exception {
        // From "/secure/TempoTimesheetWorkflow!approve.jspa?..." this yields the alias and the
        // step. The query is split on "&amp;" and "=" alike into name, value pairs, and the -1
        // limit keeps trailing empty values so the pairs stay aligned.
        String[] names = StringUtils.substringBetween(link, "/secure/", ".jspa").split("!");
        return run(login, "POST", names[0], names[1], StringUtils.substringAfter(link, "?").split("&amp;|=", -1));
    }

    private TempoViewAction<?> open(String login, String alias, String... params) throws Exception {
        container.login(login);
        TempoViewAction<?> board = (TempoViewAction<?>) container.createAction(alias);
        board.setRequest(form(params));
        // The result of doTimesheet is ignored; only the board's statuses and actions are read.
        board.doTimesheet();
        return board;
    }

    /** The board's workflow status and its actions ("(off)" when disabled). */
    private String board(String login, String alias, String... params) throws Exception {
        TempoViewAction<?> board = open(login, alias, params);
        // Only the first status's CSS class is shown, e.g. "pending-manager" or "approved".
        StringBuilder shown = new StringBuilder(board.getStatuses().get(0).getCssClass());
        for (Action action : board.getActions().getActions()) {
            // An href of "#" marks a disabled action, which is shown with "(off)".
            shown.append(' ').append(action.getText()).append(action.getHref().equals("#") ? "(off)" : "");
        }
        return shown.toString();
    }

    private String janesBoard(String login) throws Exception {
        return board(login, "TempoUserBoard", "userId", "jane", "period", "1226", "periodType", "BILLING", "periodView", "PERIOD");
    }

    private String log(String date) throws Exception {
        container.login("jane");
        MockHttpServletRequest request = form("user", "jane", "date", date, "time", "1h", "comment", "Work", "remainingEstimate", "1h");
        request.setMethod("POST");
        // Only the first word of the answer is kept: "true" when the hour was logged, "false" when
        // it was refused.
        return StringUtils.substringBefore(answer(container.getComponent(WorklogsResource.class).addHours(request, "TST-1")), " ");
    }

    @Test
    void janeSubmitsHerTimesheetAndDecemberClosesForLogging() throws Exception {
        // GET shows the dialog without taking the step.
        assertEquals("input", step("jane", "GET", "submit"));
        assertTrue(page().contains("User: Jane Doe\nPeriod: 1226"), page());
        assertTrue(render(alias, "input", dialog, null).contains("<form method=\"post\""));
        assertEquals(BACK, step("jane", "POST", "submit"));
        // After submitting, jane's own request-approval action is disabled and logging in December
        // is refused.
        assertEquals("pending-manager tempo.workflow.action.getApproval(off)", janesBoard("jane"));
        assertEquals("false", log("15/Dec/26"));
    }

    @Test
    void leadApprovesASubmittedTimesheet() throws Exception {
        step("jane", "POST", "submit");
        // The lead sees approve and reject on the pending timesheet.
        assertEquals("pending-manager tempo.actions.approveTimesheet tempo.actions.rejectTimesheet", janesBoard("lead"));
        assertEquals(BACK, step("lead", "POST", "approve"));
        assertEquals("approved tempo.actions.openTimesheet", janesBoard("lead"));
    }

    @Test
    void anAdminTakesTheStepsTheBoardsAndTheTimesheetActionsLinkOnAnyTimesheetHisOwnIncluded() throws Exception {
        for (String user : new String[] {"lead", "admin"}) {
            // Lead and admin each submit their own December timesheet; the lead then follows the
            // first action link on that user's board and lands back on that board.
            run(user, "POST", "TempoTimesheetWorkflow", "submit", "username", user, "period", "1226", "periodType", "BILLING", "periodView", "PERIOD");
            String approve = open("lead", "TempoUserBoard", "userId", user, "period", "1226").getActions().getActions().get(0).getHref();
            assertEquals(BACK.replace("jane", user), follow("lead", approve));
        }
        // The actions' links without a period view.
        step("jane", "POST", "submit");
        container.login("lead");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Asked without a period type or view; the second <url> element in the answer is followed.
        String actions = body(container.getComponent(UserTimesheetActionResource.class).getWorklogActions(request, "1226", null, null, "jane"));
        assertEquals(BACK, follow("lead", StringUtils.substringsBetween(actions, "<url>", "</url>")[1]));
    }

    @Test
    void leadRejectsOrReopensAndJaneLogsAgain() throws Exception {
        step("jane", "POST", "submit");
        // Rejecting reopens the timesheet so jane can log again; opening an approved one does the
        // same.
        assertEquals(BACK, step("lead", "POST", "reject"));
        assertEquals("true", log("15/Dec/26"));
        step("jane", "POST", "submit");
        step("lead", "POST", "approve");
        assertEquals(BACK, step("lead", "POST", "open"));
        assertEquals("true", log("16/Dec/26"));
    }

    @Test
    void stepsTheUserOrTheStatusDoesNotAllowAreRefusedInTheDialog() throws Exception {
        // Jane may not approve her own timesheet, john may not submit jane's, and the lead cannot
        // approve one that was never submitted.
        assertEquals("input", step("jane", "POST", "approve"));
        assertTrue(page().contains("You may not take this step on this timesheet"), page());
        assertEquals("input", step("john", "POST", "submit"));
        assertTrue(page().contains("You may not take this step on this timesheet"), page());
        assertEquals("input", step("lead", "POST", "approve"));
        assertTrue(page().contains("The timesheet is not in the status this step starts from"), page());
        // 1326 has the form of a period id but names no month.
        assertEquals("input", run("jane", "POST", "TempoTimesheetWorkflow", "submit", "username", "jane", "period", "1326"));
        assertTrue(page().contains("The period is not valid"), page());
        // None of the refused steps changed the status, so logging is still accepted.
        assertEquals("true", log("15/Dec/26"));
        // Anonymous runs and an unknown user name end in "error" rather than in the dialog.
        assertEquals("error", step(null, "GET", "submit"));
        assertEquals("error", run("lead", "GET", "TempoTimesheetWorkflow", "open", "username", "nobody"));
    }

    @Test
    void weekTimesheetIsOneStatusWhicheverDayOfTheWeekNamesIt() throws Exception {
        ((TempoGlobalConfigImpl) container.getComponent(TempoGlobalConfigService.class)).setTempoProperty("Tempo.TimesheetWorkflowViewType", "week");
        // Submits the week named by Monday 14 Dec.
        run("jane", "POST", "TempoTimesheetWorkflow", "submit", "username", "jane", "period", "2026-12-14", "periodView", "WEEK");
        // The board named by Wednesday 16 Dec shows the same pending status, so it is one
        // timesheet; 15 Dec inside it is refused and 11 Dec in the week before is accepted.
        assertEquals("pending-manager tempo.workflow.action.getApproval(off)",
                board("jane", "TempoUserBoard", "period", "2026-12-16", "periodType", "BILLING", "periodView", "WEEK"));
        assertEquals("false", log("15/Dec/26"));
        assertEquals("true", log("11/Dec/26"));
    }

    @Test
    void accountIsApprovedAndRevokedForAClosedPeriod() throws Exception {
        String[] november = {"accountKey", "ACME", "period", "1126", "periodType", "BILLING", "periodView", "PERIOD"};
        // Before approval the account shows "red" with an approve action; after it, "green" with
        // revoke, and revoking returns it to red.
        assertEquals("red tempo.actions.approveAccount", board("lead", "TempoAccountBoard", november));
        assertEquals("input", run("lead", "GET", "TempoAccountWorkflow", "approve", november));
        assertTrue(page().contains("Account: ACME\nPeriod: 1126"), page());
        // The account board redirect carries only the account key and the period.
        String back = "redirect:/secure/TempoAccountBoard!timesheet.jspa?accountKey=ACME&period=1126";
        assertEquals(back, run("lead", "POST", "TempoAccountWorkflow", "approve", november));
        assertEquals("green tempo.actions.revokeApproval", board("lead", "TempoAccountBoard", november));
        assertEquals(back, run("lead", "POST", "TempoAccountWorkflow", "revoke", november));
        assertEquals("red tempo.actions.approveAccount", board("lead", "TempoAccountBoard", november));
        // Anonymous users get "error" on the account dialog too.
        assertEquals("error", run(null, "GET", "TempoAccountWorkflow", "approve", november));
    }
}
