/*
 * Runs the log-work, add-hours, grace-period and user-settings dialog actions through the test
 * container and checks their rendered HTML and their effects. `open` creates an action, calls a
 * command by name with a GET or POST request and renders the view, storing the command's outcome
 * in `result`. `submit` fills a rendered form the way a browser would and sends it straight to the
 * worklogs REST resource. `lastWorklog` then reads the stored worklog row and the issue's estimate
 * back. Tests log in before each step, because the current login decides what each dialog allows.
 */
package com.pridedor.worklog.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.ImmutableMap;
import com.pridedor.properties.PropertyService;
import com.pridedor.scheduler.TempoSchedulerService;

import is.origo.jira.plugin.rest.WorklogsResource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

/** Jobs 38-40: the board's log-work dialog and the TempoAddHours, grace-period and user-settings dialogs. */
class DialogsTest extends ContainerTest {

    /**
     * Outcome of the last `open` call. It is overwritten on each call.
     */
    private String result;

    /** Runs the command of a new action on a request with the method and parameters, and renders its view. */
    private String open(String alias, String command, String method, String... params) throws Exception {
        JiraWebActionSupport action = (JiraWebActionSupport) container.createAction(alias);
        MockHttpServletRequest request = form(params);
        request.setMethod(method);
        action.setRequest(request);
        // The command is found by reflection, so it must be a public no-argument method returning
        // a String. Otherwise getMethod or the cast throws.
        result = (String) action.getClass().getMethod(command).invoke(action);
        return render(alias, result, action, request);
    }

    private static String attribute(String tag, String name) {
        // Returns null when the attribute is absent. The leading space stops "name" from matching
        // inside an attribute such as "data-name".
        return StringUtils.substringBetween(tag, " " + name + "=\"", "\"");
    }

    /**
     * Fills in the rendered log-work form under the heading as a user would: each field keeps what the form gives it (a
     * select its first option, a box stays unticked), the typed fields (name, value, ...) take theirs. Posts it where
     * the form's script does, its action with the chosen issue: "true", or "false" and the errors.
     */
    private String submit(String html, String heading, String... typed) throws Exception {
        // Searches back from the heading for the nearest "<form" and cuts at its "</form>". If the
        // heading is missing, indexOf gives -1, lastIndexOf then gives -1, and substring throws.
        String form = StringUtils.substringBefore(html.substring(html.lastIndexOf("<form", html.indexOf("<h3>" + heading + "</h3>"))), "</form>");
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "");
        Matcher field = Pattern.compile("<(input|select|textarea)([^>]*)>").matcher(form);
        while (field.find()) {
            String name = attribute(field.group(2), "name");
            // Nameless fields are ignored and checkboxes are left out, which is how an unticked
            // box is sent.
            if (name != null && !"checkbox".equals(attribute(field.group(2), "type"))) {
                // For a select, this takes the first value attribute after its tag, which is its
                // first option. For other fields it takes their value, or "" when they have none.
                request.setParameter(name, "select".equals(field.group(1)) ? attribute(form.substring(field.end()), "value")
                        : StringUtils.defaultString(attribute(field.group(2), "value")));
            }
        }
        // The typed pairs come last so they replace the form's defaults.
        for (int i = 0; i < typed.length; i += 2) {
            request.setParameter(typed[i], typed[i + 1]);
        }
        assertEquals("/rest/tempo-rest/1.0/worklogs/{issueKey}", attribute(form, "action"));
        // The form's action is only checked, not requested. The resource is called directly with
        // the selected "issue" as the key.
        return answer(container.getComponent(WorklogsResource.class).addHours(request, request.getParameter("issue")));
    }

    /** The issue's newest worklog as "author date seconds comment attributes", and the issue's remaining estimate. */
    private String lastWorklog(String issueKey) {
        Issue issue = container.getComponent(IssueManager.class).getIssueObject(issueKey);
        List<GenericValue> rows = container.getComponent(OfBizDelegator.class).findByAnd("Worklog", ImmutableMap.of("issue", issue.getId()));
        GenericValue row = rows.get(rows.size() - 1);
        // Example: "jane 16/Dec/26 3600 Work  3600". The double space is an empty attribute value,
        // and the last number is the estimate in seconds.
        return row.getString("author") + " " + new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).format(row.getTimestamp("startdate")) + " "
                + row.getLong("timeworked") + " " + row.getString("body") + " "
                + container.getComponent(PropertyService.class).getWorklogAttributeValue(row.getLong("id")) + " " + issue.getEstimate();
    }

    /** Posts jane's work on the issue to the REST resource: "true" or "false". */
    private String log(String issueKey, String date) throws Exception {
        MockHttpServletRequest request = form("user", "jane", "date", date, "time", "1h", "remainingEstimate", "1h", "comment", "Work");
        // Keeps only the first word of the answer, dropping any error text.
        return StringUtils.substringBefore(answer(container.getComponent(WorklogsResource.class).addHours(request, issueKey)), " ");
    }

    @Test
    void boardDialogHoldsThePanelFormsWithTheirIssues() throws Exception {
        container.login("jane");
        String html = open("TempoUserBoard", "doTimesheet", "GET", "period", "1226");
        assertTrue(html.contains("<details class=\"open-dialog\"><summary>Log work</summary>"));
        assertTrue(html.contains("<h3>Internal issues</h3>\n<input type=\"hidden\" name=\"user\" value=\"jane\">\n"
                + "<p>Issue <select name=\"issue\"><option value=\"OPS-1\">OPS-1 Internal meetings</option></select>"), html);
        assertTrue(html.contains("<p>Issue <select name=\"issue\"><option value=\"TST-1\">TST-1 Build the login page</option>"
                + "<option value=\"TST-3\">TST-3 Write login tests</option></select>"), html);
        // With no choice made, the first option, TST-1, is posted. A remaining estimate of 5h is
        // stored as 5 × 3600 = 18000 seconds.
        assertEquals("true", submit(html, "Assigned issues", "time", "1h", "remainingEstimate", "5h", "comment", "Work", "location", "Home"));
        // The form's date is today's.
        assertEquals("jane " + new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).format(new Date()) + " 3600 Work location=Home 18000", lastWorklog("TST-1"));
    }

    @Test
    void addHoursDialogOffersTheOneIssueOnTheGivenDate() throws Exception {
        container.login("jane");
        String html = open("TempoAddHours", "doDefault", "GET", "id", "10000", "user", "jane", "date", "2026-12-16");
        assertEquals("input", result);
        assertTrue(html.contains("<select name=\"issue\"><option value=\"TST-1\">TST-1 Build the login page</option></select>"), html);
        assertEquals("true", submit(html, "Issue", "time", "1h", "remainingEstimate", "1h", "comment", "Work"));
        assertEquals("jane 16/Dec/26 3600 Work  3600", lastWorklog("TST-1"));
    }

    @Test
    void leadGrantsGracePeriodThatReopensClosedDates() throws Exception {
        // Closes timesheets as of 1 Dec 2026, so jane's October date is refused below.
        container.getComponent(TempoSchedulerService.class).closeForTimesheet(new LocalDate(2026, 12, 1).toDate());
        container.login("jane");
        assertEquals("false", log("TST-1", "31/Oct/26"));
        container.login("lead");
        // The lead grants jane a grace period from 1 Oct to 31 Oct 2026. Afterwards 31 Oct is
        // accepted, but 30 Sep stays refused because it lies outside that range.
        String html = open("tempoGracePeriod", "doDefault", "POST", "username", "jane", "fromDate", "01/Oct/26", "toDate", "31/Oct/26", "openUntil", "01/Jan/30");
        assertTrue(html.contains("<input name=\"toDate\" value=\"31/Oct/26\">"), html);
        container.login("jane");
        assertEquals("true", log("TST-1", "31/Oct/26"));
        assertEquals("false", log("TST-1", "30/Sep/26"));
    }

    @Test
    void leadSetsRequiredHoursPerDay() throws Exception {
        container.login("lead");
        // A POST saves the settings and a later GET shows the stored values.
        open("tempoUserSettings", "doDefault", "POST", "username", "john", "hoursPerDay", "6", "manager", "lead");
        String html = open("tempoUserSettings", "doDefault", "GET", "username", "john");
        assertTrue(html.contains("<input name=\"hoursPerDay\" value=\"6\"") && html.contains("<input name=\"manager\" value=\"lead\">"), html);
        // Posting an empty hoursPerDay clears the value, and the form then shows the 8
        // placeholder.
        open("tempoUserSettings", "doDefault", "POST", "username", "john", "hoursPerDay", "");
        assertTrue(open("tempoUserSettings", "doDefault", "GET", "username", "john").contains("<input name=\"hoursPerDay\" value=\"\" placeholder=\"8\">"));
    }

    @Test
    void whoMayNotUseADialogGetsTheErrorView() throws Exception {
        container.login("jane");
        for (String alias : new String[] {"tempoGracePeriod", "tempoUserSettings"}) {
            // A non-lead gets the error page from both settings dialogs.
            assertTrue(open(alias, "doDefault", "POST", "username", "john", "hoursPerDay", "3").contains("<h1>The page cannot be shown</h1>"));
            assertEquals("error", result);
        }
        // An id of 99999 also yields the error result, as does the request made below with nobody
        // logged in.
        open("TempoAddHours", "doDefault", "GET", "id", "99999");
        assertEquals("error", result);
        container.login(null);
        open("TempoAddHours", "doDefault", "GET", "id", "10000");
        assertEquals("error", result);
        // An admin opens them for any user, one in no team of his too.
        container.login("lead");
        for (String alias : new String[] {"tempoGracePeriod", "tempoUserSettings"}) {
            assertTrue(open(alias, "doDefault", "GET", "username", "admin").contains(": Anna Admin</h1>"), alias);
        }
    }
}
