/*
 * Tests logging work through WorklogsResource.addHours and addHoursEmpty. Each test submits jane's
 * default log-work form with some fields overridden, then reads back the stored Worklog rows, the
 * issue estimates and the worklog properties. The global config is held as its implementation so
 * that tests can flip switches, such as billed hours, an optional description, admin logging or a
 * per-day maximum, before the next submission. Answers are "true", or "false" followed by each
 * field error, so one string shows both the outcome and the failing field. Cases cover single
 * days, periods across holidays and weekends, time parsing, logging for others, issue state, dates
 * and closed periods.
 */
package is.origo.jira.plugin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.Status;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.issue.service.IssueService;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigImpl;
import com.pridedor.properties.TempoGlobalConfigService;
import com.pridedor.scheduler.SchedulerPropertiesImpl;
import com.pridedor.scheduler.SchedulerSettingsHandler;
import com.pridedor.scheduler.TempoSchedulerService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

class WorklogsResourceAddHoursTest extends ContainerTest {

    /**
     * Sending showperiod marks the form as a period entry, so the days from date to enddate are
     * logged one by one.
     */
    private static final String PERIOD = "showperiod";

    /**
     * Held as the implementation type so that the tests can call its setters.
     */
    private final TempoGlobalConfigImpl config = (TempoGlobalConfigImpl) container.getComponent(TempoGlobalConfigService.class);
    private final PropertyService properties = container.getComponent(PropertyService.class);

    @BeforeEach
    void login() {
        container.login("jane");
    }

    /**
     * Submits jane's log-work form (15/Dec/26, 1h, comment, 1h remaining) with the fields changed;
     * a null key posts to /worklogs/. The answer is "true", or "false" and each "field: message".
     */
    private String log(String issueKey, String... fields) throws Exception {
        // The immutable defaults are copied into a mutable map so that the overrides can replace
        // them.
        Map<String, String> form = Maps.newHashMap(ImmutableMap.of("user", "jane", "date", "15/Dec/26", "time", "1h",
                "comment", "Work", "remainingEstimate", "1h"));
        // fields must come as name, value pairs; an odd count makes fields[i + 1] throw, and a
        // repeated name keeps its last value.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "");
        request.addParameters(form);
        WorklogsResource resource = container.getComponent(WorklogsResource.class);
        // A null key takes the endpoint with no issue in its path, which is used for the "issue is
        // not valid" case.
        return answer(issueKey == null ? resource.addHoursEmpty(request) : resource.addHours(request, issueKey));
    }

    private Issue issue(String key) {
        return container.getComponent(IssueService.class).getIssue(key);
    }

    private List<GenericValue> rows(String issueKey) {
        // Reads the stored Worklog entity rows directly, so the checks see exactly what was
        // written for the issue's numeric id.
        return container.getComponent(OfBizDelegator.class).findByAnd("Worklog", ImmutableMap.of("issue", issue(issueKey).getId()));
    }

    /** The issue's worklogs as "author date seconds comment". */
    private List<String> worklogs(String issueKey) {
        List<String> result = Lists.newArrayList();
        for (GenericValue row : rows(issueKey)) {
            // An English locale keeps month names as "Dec" whatever the default locale is;
            // timeworked is in seconds, so 1h 30m shows as 5400.
            result.add(row.getString("author") + " " + new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).format(row.getTimestamp("startdate"))
                    + " " + row.getLong("timeworked") + " " + row.getString("body"));
        }
        return result;
    }

    @Test
    void logsOneDayWithEstimatesAttributesAndBilledHours() throws Exception {
        properties.saveWorklogAttributesXMLFile("<attributes><attribute key=\"loc\" name=\"Location\" type=\"INPUT_FIELD\" required=\"true\"/></attributes>");
        config.setUserCanChangeBilledHours(true);
        config.setDescriptionOptional(true);
        // This logs 1h 30m spent, 2h billed and 2h remaining, with an empty comment that the
        // optional description allows and the required Location attribute given as loc.
        assertEquals("true", log("TST-5", "time", "1h 30m", "billedTime", "2h", "remainingEstimate", "2h", "comment", "", "loc", "Home"));

        // The empty comment is replaced by a default text naming the issue.
        assertEquals(Arrays.asList("jane 15/Dec/26 5400 Working on issue TST-5"), worklogs("TST-5"));
        assertEquals(Long.valueOf(7200), issue("TST-5").getEstimate());
        // TST-5 had no estimate, so its original estimate becomes spent plus remaining: 5400 +
        // 7200.
        assertEquals(Long.valueOf(5400 + 7200), issue("TST-5").getOriginalEstimate());
        long id = rows("TST-5").get(0).getLong("id");
        assertEquals("loc=Home", properties.getWorklogAttributeValue(id));
        // The billed hours differ from the 5400 s spent, so 7200 is stored.
        assertEquals("7200", properties.getWorklogBilledHoursValue(id));

        // With no issue key, the post is refused on the issue field.
        assertEquals("false issue: The issue is not valid", log(null, "loc", "Home"));
    }

    @Test
    void logsAPeriodOnEachRequiredDayCappedOnHolidays() throws Exception {
        // Mon 21 to Sun 27 Dec at 6h a day, with the billed 6h equal to the time spent.
        assertEquals("true", log("TST-5", "date", "21/Dec/26", "enddate", "27/Dec/26", PERIOD, PERIOD, "time", "6h", "billedTime", "6h"));
        // Only days that require work get a worklog: Christmas Day and the weekend are skipped,
        // and Christmas Eve is capped at its 4h, 14400 s.
        assertEquals(Arrays.asList("jane 21/Dec/26 21600 Work", "jane 22/Dec/26 21600 Work", "jane 23/Dec/26 21600 Work",
                "jane 24/Dec/26 14400 Work"), worklogs("TST-5"));
        assertEquals("", properties.getWorklogBilledHoursValue(rows("TST-5").get(3).getLong("id")));
    }

    @Test
    void periodWithoutRequiredDaysAndInvalidPeriods() throws Exception {
        // 26 and 27 Dec are a weekend; with no required day in the period, each day gets the
        // default 1h.
        assertEquals("true", log("TST-5", "date", "26/Dec/26", "enddate", "27/Dec/26", PERIOD, PERIOD));
        assertEquals(Arrays.asList("jane 26/Dec/26 3600 Work", "jane 27/Dec/26 3600 Work"), worklogs("TST-5"));

        // An end before the start is refused on the end-date field.
        assertEquals("false dateField-endDate: The period is not valid", log("TST-5", "date", "24/Dec/26", "enddate", "23/Dec/26", PERIOD, PERIOD));
        // A period form with no enddate fails as an invalid date on the end-date field.
        assertEquals("false dateField-endDate: The date is not valid", log("TST-5", PERIOD, PERIOD));
        // Each day of the period must be open, not only its ends: the seed closes November.
        assertEquals("false dateField-endDate: The date lies in a closed period", log("TST-5", "date", "31/Oct/26", "enddate", "01/Dec/26", PERIOD, PERIOD));
    }

    @Test
    void timeEntriesParseOrAnswerTheirError() throws Exception {
        // The spaces around the value are dropped and the comma reads as a decimal point, so " 1,5
        // " is 1.5h, 5400 s.
        assertEquals("true", log("TST-5", "time", " 1,5 ", "remainingEstimate", "1w 1d"));
        assertEquals(Arrays.asList("jane 15/Dec/26 5400 Work"), worklogs("TST-5"));
        // Here a week counts 40h and a day 8h, so 1w 1d is 48h.
        assertEquals(Long.valueOf(40 * 3600 + 8 * 3600), issue("TST-5").getEstimate());
        config.setUserCanChangeBilledHours(true);
        // Each bad time gets its own message: empty, unparsable, zero, and 100h in one entry is
        // too large.
        assertEquals("false time: Please enter the time worked", log("TST-1", "time", ""));
        assertEquals("false time: The time is not valid", log("TST-1", "time", "1x"));
        assertEquals("false time: The time must be more than zero", log("TST-1", "time", "0"));
        assertEquals("false time: The time is too large", log("TST-1", "time", "100h"));
        assertEquals("false billedTime: The time is not valid", log("TST-1", "billedTime", "1x"));
        // With time tracking off in the application properties, even the default form is refused
        // on the time field.
        container.getComponent(ApplicationProperties.class).setString("jira.option.timetracking", "false");
        assertEquals("false time: Time tracking is switched off", log("TST-1"));
    }

    @Test
    void userMayLogOnlyForThemselvesOrAsLeadForTheirTeam() throws Exception {
        // jane may not log for john; for an unknown user, both the timesheet check and the issue
        // check fail, and their messages are joined in one answer.
        assertEquals("false issue: You may not log work for other users", log("TST-1", "user", "john"));
        assertEquals("false issue: The user has no timesheet issue: The selected user may not log work on this issue", log("TST-1", "user", "nobody"));
        // lead is refused for jane until administrators may log work; a user outside lead's team
        // is still refused, while a team member's worklog is written under jane.
        container.login("lead");
        assertEquals("false issue: Administrators may not log work for other users", log("TST-5", "user", "jane"));
        config.setAdminCanLogWork(true);
        assertEquals("false issue: The user is not in your team", log("TST-5", "user", "admin"));
        assertEquals("true", log("TST-5", "user", "jane"));
        assertEquals(Arrays.asList("jane 15/Dec/26 3600 Work"), worklogs("TST-5"));
    }

    @Test
    void issueCommentAttributeAndRemainingEstimateChecks() throws Exception {
        // With parent-issue logging blocked, TST-1 is refused as a parent issue.
        config.setNoParentIssueLogging(true);
        assertEquals("false issue: The selected user may not log work on a parent issue", log("TST-1"));

        // The closed status makes TST-4 non-editable; a successful log must leave that status in
        // place.
        Status closed = new Status("Closed", 6L, false);
        issue("TST-4").setStatusObject(closed);
        config.setAllowLoggingOnNotEditableIssue(false);
        assertEquals("false issue: The selected user may not log work on a closed issue", log("TST-4"));
        config.setAllowLoggingOnNotEditableIssue(true);
        assertEquals("true", log("TST-4"));
        assertEquals(closed, issue("TST-4").getStatusObject());
        // Giving TST-4 the account OLD makes logging fail once closed accounts are blocked.
        issue("TST-4").setCustomFieldValue(container.getComponent(CustomFieldManager.class).getCustomFieldObjectByName("Account"), "OLD");
        config.setAllowLoggingOnClosedBillingKey(false);
        assertEquals("false issue: Account OLD is closed", log("TST-4"));

        // A description of only a space counts as empty.
        assertEquals("false comment: Please enter a description", log("TST-2", "comment", " "));
        properties.saveWorklogAttributesXMLFile("<attributes><attribute key=\"loc\" name=\"Location\" type=\"INPUT_FIELD\" required=\"true\"/></attributes>");
        // A missing required attribute is reported under its key, using its name; saving an empty
        // list afterwards keeps the later submissions free of it.
        assertEquals("false loc: Please fill in Location", log("TST-2"));
        properties.saveWorklogAttributesXMLFile("<attributes/>");

        // On a normal issue, the remaining estimate is required and may not be negative, but the
        // internal OPS-1 takes an empty one and keeps no estimate.
        assertEquals("false remainingEstimate: Please enter the remaining estimate", log("TST-2", "remainingEstimate", ""));
        assertEquals("false remainingEstimate: The remaining estimate may not be negative", log("TST-2", "remainingEstimate", "-1h"));
        assertEquals("true", log("OPS-1", "remainingEstimate", ""));
        assertNull(issue("OPS-1").getEstimate());
        // With the estimate optional, an empty remaining estimate just takes the 1h spent from
        // TST-2's 2h; the billed 1h equals the spent 1h, so no billed value is stored.
        config.setRemainingEstimateOptional(true);
        assertEquals("true", log("TST-2", "remainingEstimate", "", "billedTime", "1h"));
        assertEquals(Long.valueOf(7200 - 3600), issue("TST-2").getEstimate());
        assertEquals("", properties.getWorklogBilledHoursValue(rows("TST-2").get(2).getLong("id")));
    }

    @Test
    void dateMustBeReadableAndOpen() throws Exception {
        // Parses ISO days for the scheduler call at the end.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Day 32 is refused as not a valid date.
        assertEquals("false dateField: The date is not valid", log("TST-1", "date", "32/Dec/26"));

        // A flag that is not there counts as open.
        properties.savePeriodStatusXml("<periods><period id=\"0926\" userOpen=\"false\"/></periods>");
        // September is closed to users by userOpen="false", so jane is refused, while lead gets
        // through once admins may log work.
        assertEquals("false dateField: The date lies in a closed period", log("TST-1", "date", "10/Sep/26"));
        container.login("lead");
        config.setAdminCanLogWork(true);
        assertEquals("true", log("TST-1", "date", "10/Sep/26"));
        // jane signs back in so that the remaining checks run on her own timesheet.
        container.login("jane");

        // With the timesheet workflow on, jane's October timesheet status decides: approved closes
        // the timesheet, and open lets the log through.
        config.setTempoProperty("Tempo.TimesheetWorkflowEnabled", "true");
        properties.store(properties.generateBillingParameters("Tempo.TimesheetStatus-jane-1026"), "approved");
        assertEquals("false dateField: The timesheet is closed", log("TST-1", "date", "10/Oct/26"));
        properties.store(properties.generateBillingParameters("Tempo.TimesheetStatus-jane-1026"), "open");
        assertEquals("true", log("TST-1", "date", "10/Oct/26"));

        // The scheduler is switched on and active, its settings are read, and it closes timesheets
        // for 2026-12-01; after that, a November day is refused as closed for this date.
        container.getComponent(SchedulerSettingsHandler.class)
                .saveSchedulerSettings(new SchedulerPropertiesImpl("<scheduler enabled=\"true\" active=\"true\"/>"), false);
        TempoSchedulerService scheduler = container.getComponent(TempoSchedulerService.class);
        scheduler.getSettings();
        scheduler.closeForTimesheet(day.parse("2026-12-01"));
        assertEquals("false dateField: The timesheet is closed for this date", log("TST-1", "date", "20/Nov/26"));
    }

    @Test
    void maxHoursPerDayCountsTheDaysLoggedHours() throws Exception {
        // jane already has 8h on 02/Dec, so 2h more goes past 9h, while the default 1h fits and
        // fills the day to 9h.
        config.setMaxHoursPerDayPerUser(9);
        assertEquals("false time: Too many hours on one day: Wednesday, 02/Dec/26: 8h+2h is more than 9h", log("TST-1", "date", "02/Dec/26", "time", "2h"));
        assertEquals("true", log("TST-1", "date", "02/Dec/26"));
        // For a period, each day is checked; 02/Dec is now full, so the whole period is refused,
        // and not even its first day, 01/Dec, is written.
        assertEquals("false time: Too many hours on one day: Wednesday, 02/Dec/26: 9h+1h is more than 9h",
                log("TST-1", "date", "01/Dec/26", "enddate", "03/Dec/26", PERIOD, PERIOD));
        assertFalse(worklogs("TST-1").contains("jane 01/Dec/26 3600 Work"));
    }
}
