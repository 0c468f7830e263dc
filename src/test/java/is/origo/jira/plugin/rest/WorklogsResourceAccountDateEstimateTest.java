/*
 * Tests the WorklogsResource helper endpoints: account approval as shown on the account board,
 * date validation, remaining-estimate calculation, and issue and custom-field lookups. Tests sign
 * in as jane and change plugin switches through the Tempo.Config settings key, so a setting
 * written in a test is read by the resource calls that follow it. The date and estimate helpers
 * wrap the resource calls so that assertions compare plain strings.
 */
package is.origo.jira.plugin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.view.board.TempoViewAction;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class WorklogsResourceAccountDateEstimateTest extends ContainerTest {

    private final WorklogsResource resource = container.getComponent(WorklogsResource.class);

    @BeforeEach
    void login() {
        container.login("jane");
    }

    /**
     * Writes straight into the Tempo.Config settings, from which the resource reads switches such
     * as the account workflow and the optional remaining estimate.
     */
    private void config(String key, String value) {
        container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config").put(key, value);
    }

    /** "valid", or the first error's message. */
    private String date(String type, String date, String planning) throws Exception {
        // The answer "true" means valid; any other answer is read as "field: message", and only
        // the text after the first ": " is kept, so "date: The date is not valid" yields "The date
        // is not valid".
        String answer = answer(resource.isDateValid(form("date", date, "user", "jane", "formFieldId", "date", "planning", planning), type));
        return "true".equals(answer) ? "valid" : StringUtils.substringAfter(answer, ": ");
    }

    private String estimate(String issueKey, String from, String to, String time) {
        return resource.calculateRemainingEstimate(issueKey, from, to, time, "jane");
    }

    @Test
    void approvedAccountIsShownOnTheAccountBoardUntilRevoked() throws Exception {
        config("Tempo.BillingkeyWorkflowEnabled", "true");
        container.login("lead");
        // Approval runs as lead once the account workflow switch is on; the period 1226 is the
        // December the board helper reads.
        assertEquals(200, resource.approveBillingKey(form("billingKey", "ACME", "period", "1226")).getStatus());
        // An approved account shows Approved with a revoke link; &amp; is the escaped query
        // separator in the rendered HTML.
        assertEquals("Approved /secure/TempoAccountWorkflow!revoke.jspa?accountKey=ACME&amp;period=1226", accountBoard());
        resource.revokeBillingKey(form("billingKey", "ACME", "period", "1226"));
        // After revoking, the board shows Not approved and a bare # as its action link.
        assertEquals("Not approved #", accountBoard());
    }

    /** The account workflow status and action the account board shows for ACME in December. */
    private String accountBoard() throws Exception {
        TempoViewAction<?> board = (TempoViewAction<?>) container.createAction("TempoAccountBoard");
        board.setRequest(form("accountKey", "ACME", "period", "1226"));
        // The regex keeps only the status span's text and the More actions href, joined by a
        // space; if the page does not match, replaceAll returns the whole page, and the assertion
        // fails showing it.
        return render("TempoAccountBoard", board.doTimesheet(), board, null)
                .replaceAll("(?s).*<p>Status: <span class=\"\\w+\">([^<]+)</span></p>\n<p class=\"\">More actions: <a href=\"([^\"]+)\".*", "$1 $2");
    }

    @Test
    void basicChecksTheFormatOnlyAndHolidayPathTakesDashes() throws Exception {
        // basic checks only the format, so a date years ahead passes, while a date with a time of
        // day is refused.
        assertEquals("valid", date("basic", "01/Jan/30", "false"));
        assertEquals("The date is not valid", date("basic", "15/Dec/26 9:00 AM", "false"));
        assertEquals("The date may lie at most 90 days in the future", date("full", "01/Jan/30", "false"));
        // planning skips the checks of an open date
        assertEquals("valid", date("full", "01/Jan/30", "true"));
        // The full check accepts the date with a time of day that basic refuses.
        assertEquals("valid", date("full", "15/Dec/26 9:00 AM", "false"));
        // The two-argument form reads dashes, and its first argument decides the time part: "true"
        // accepts only the bare day, "false" accepts a day with a time, and an ISO date is refused
        // either way.
        assertEquals("true", resource.isDateValid("true", "15-Dec-26"));
        assertEquals("false", resource.isDateValid("true", "15-Dec-26 9:00 AM"));
        assertEquals("true", resource.isDateValid("false", "15-Dec-26 9:00 AM"));
        assertEquals("false", resource.isDateValid("false", "2026-12-15"));
    }

    @Test
    void remainingEstimateOfTheIssueAndLessOneDay() {
        // With no period and no time, the issue's own remaining estimate comes back: 8h for TST-1.
        assertEquals("8h", resource.getRemainingEstimate("TST-1", null, null, null));
        // For one day, 8h minus the 1h 30m logged gives 6h 30m.
        assertEquals("6h 30m", estimate("TST-1", "15-Dec-26", "15-Dec-26", "1h 30m"));
    }

    @Test
    void issueLookupAndCustomFieldValue() throws Exception {
        assertEquals("<issue><key>TST-1</key><summary>Build the login page</summary><valid>true</valid></issue>", body(resource.getIssue("TST-1")));
        assertEquals("<issue><key>NOPE-1</key><summary></summary><valid>false</valid></issue>", body(resource.getIssue("NOPE-1")));
        assertEquals("ACME", resource.getCustomFieldValue("TST-1", "Account"));
        assertEquals("", resource.getCustomFieldValue("NOPE-1", "Account"));
    }

    @Test
    void periodEstimateFollowsWorkloadAndHolidays() {
        // Mon 21 - Fri 25 Dec: Christmas Eve requires 4h, Christmas Day is off.
        assertEquals("-4h", estimate("TST-1", "21-Dec-26", "25-Dec-26", "3h"));
        // At 3h a day, Mon to Thu count 4 × 3h = 12h, and 8h − 12h = -4h; at 8h, Christmas Eve is
        // capped at its 4h, so 3 × 8h + 4h = 28h, and 8h − 28h = -20h.
        assertEquals("-20h", estimate("TST-1", "21-Dec-26", "25-Dec-26", "8h"));
        // a weekend requires nothing, so every day counts
        assertEquals("2h", estimate("TST-1", "26-Dec-26", "27-Dec-26", "3h"));
    }

    @Test
    void missingOrOverspentEstimateDependsOnWhetherItIsOptional() {
        // TST-5 has no estimate, so both the plain call and the period call answer N/A.
        assertEquals("N/A", resource.getRemainingEstimate("TST-5", null, null, null));
        assertEquals("N/A", estimate("TST-5", "15-Dec-26", "16-Dec-26", "2h"));
        // Overspending gives a negative estimate: 8h − 9h = -1h.
        assertEquals("-1h", estimate("TST-1", "15-Dec-26", "15-Dec-26", "9h"));
        // OPS-1 is internal
        assertEquals("0h", estimate("OPS-1", "15-Dec-26", "15-Dec-26", "2h"));
        // Once the estimate is optional, a missing estimate reads 0h, and an overspent one is
        // clamped to 0h instead of -1h.
        config("Tempo.RemainingEstimateOptional", "true");
        assertEquals("0h", resource.getRemainingEstimate("TST-5", null, null, null));
        assertEquals("0h", estimate("TST-5", "15-Dec-26", "16-Dec-26", "2h"));
        assertEquals("0h", estimate("TST-1", "15-Dec-26", "15-Dec-26", "9h"));
    }
}
