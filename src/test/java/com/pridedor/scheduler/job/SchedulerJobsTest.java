/*
 * Runs the reminder, close and clean-up jobs by calling execute directly, with their stored state
 * made due beforehand. It then checks the mails written, the hours they report, the next execution
 * dates and whether work can still be logged. Before each test the weekly settings are saved and
 * the three job properties are stored with a past next execution and a close date of Sunday 6 Dec
 * 2026. rescheduleAll followed by unscheduleAll leaves them loaded without Quartz firing them.
 * Mails land as files in a per-test temporary directory and are read back by recipient.
 */
package com.pridedor.scheduler.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.TempoServiceFactory;
import com.pridedor.scheduler.GracePeriodModel;
import com.pridedor.scheduler.SchedulerPropertiesImpl;
import com.pridedor.scheduler.SchedulerSettingsHandler;
import com.pridedor.scheduler.TempoSchedulerService;
import com.pridedor.user.action.GracePeriodAction;

import is.origo.jira.plugin.rest.WorklogsResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ContainerTest;

/** Each Quartz job run by hand on weekly settings whose jobs are due for the week 30 Nov - 6 Dec 2026. */
class SchedulerJobsTest extends ContainerTest {

    /**
     * Weekly settings with both reminders; %s takes "true" or "false", so a test can disable the
     * scheduler while keeping every other setting the same.
     */
    private static final String SETTINGS = "<scheduler type=\"weekly\" enabled=\"%s\" active=\"true\" remindAll=\"true\" remindUncomplete=\"true\"/>";

    @TempDir
    Path mail;

    private final TempoServiceFactory factory = container.getComponent(TempoServiceFactory.class);
    private final TempoSchedulerService scheduler = factory.getSchedulerService();
    private final SchedulerSettingsHandler handler = container.getComponent(SchedulerSettingsHandler.class);

    @BeforeEach
    void dueJobs() throws Exception {
        // Mail output goes to this test's own temporary directory, so counts and recipients see
        // only this test's mails.
        System.setProperty("standin.mail.dir", mail.toString());
        handler.saveSchedulerSettings(new SchedulerPropertiesImpl(String.format(SETTINGS, "true")), false);
        // A next execution in 2020 makes each job due on its first run; afterwards movedOn checks
        // that the date has passed now.
        String job = "<job schedulerType=\"weekly\" nextExecuteDate=\"2020-01-01 00:00:00\" closeDate=\"2026-12-06 23:59:59\"/>";
        // Each key is "Tempo.SchedulerJob" + job name + "weekly", the same key movedOn reads back
        // through getJobSettings.
        for (String name : new String[] {"RemindAll", "RemindUncomplete", "Close"}) {
            factory.getPropertyService().store(EasyMap.build("entityName", "Tempo.Scheduler", "entityId", 1,
                    "propertyKey", "Tempo.SchedulerJob" + name + "weekly", "type", 6), job);
        }
        // Reloads the settings just stored, before the jobs are rescheduled from them.
        scheduler.getSettings();
        scheduler.rescheduleAll();
        // The job settings stay loaded; the jobs run below by hand, not by Quartz.
        scheduler.unscheduleAll();
    }

    /** The mails by recipient user name. */
    private TreeMap<String, String> mails() throws Exception {
        // The regex replaces the whole text with the name before "@" in its "To:" line; (?s) lets
        // ".*" cross line breaks. A later mail to the same user would replace the earlier one, and
        // the TreeMap keeps the names in alphabetical order.
        TreeMap<String, String> mails = new TreeMap<String, String>();
        for (File file : mail.toFile().listFiles()) {
            String text = Files.readString(file.toPath());
            mails.put(text.replaceAll("(?s).*\nTo: (\\w+)@.*", "$1"), text);
        }
        return mails;
    }

    /**
     * True once the job's stored next execution is later than the current time, that is, once a
     * run has advanced it beyond the 2020 date.
     */
    private boolean movedOn(String job) {
        return handler.getJobSettings("Tempo.SchedulerJob" + job, "weekly").getNextExecuteDate().after(new Date());
    }

    /**
     * Creates the worklog straight through the worklog manager, so nothing is answered, unlike
     * logWork, which goes through the REST resource.
     */
    private void log(String user, String day, long seconds) {
        container.getComponent(WorklogManager.class).create(container.getComponent(IssueManager.class).getIssueObject("TST-2"),
                user, "Work", day(day), seconds, null, null);
    }

    private static Date day(String day) {
        return new Date(Timestamp.valueOf(day + " 00:00:00").getTime());
    }

    /** The answer when the user logs an hour on TST-2 on the day (dd/MMM/yy). */
    private String logWork(String user, String day) throws Exception {
        // Logs in first so the resource acts for that user.
        container.login(user);
        return answer(container.getComponent(WorklogsResource.class).addHours(
                form("user", user, "date", day, "time", "1h", "comment", "Work", "remainingEstimate", "1h"), "TST-2"));
    }

    @Test
    void remindAllMailsEveryUserTheirHoursThenMovesOn() throws Exception {
        // The pay period starts on the 15th, so December's pay period runs 15 Nov to 14 Dec 2026,
        // as the mail shows.
        container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config").put("Tempo.PayPeriodStart", "15");
        // A worklog after the close date counts in the period totals, not in those up to it.
        log("jane", "2026-12-10", 3600L);
        // Run twice; only the first run is due.
        new RemindAllJob().execute(null);
        new RemindAllJob().execute(null);
        // The second run finds the job no longer due and mails no one.
        assertEquals(4, mail.toFile().list().length);
        assertEquals("[admin, jane, john, lead]", mails().keySet().toString());
        String text = mails().get("jane");
        assertTrue(text.contains("Subject: Timesheet reminder: 30/Nov/26 - 06/Dec/26"), text);
        // Jane has 10.0 of the 40.0 required hours for the week, hence -30.0.
        assertTrue(text.contains("<td>40.0</td></tr>\n<tr><td>Hours logged</td><td>10.0</td>") && text.contains("-30.0"), text);
        // The period totals include the hour on 10 Dec, 10.0 + 1.0 = 11.0, while "up to now" stays
        // at 10.0.
        assertTrue(text.contains("Billing period 01/Dec/26 - 31/Dec/26: 11.0 of 172.0 hours logged (10.0 of 32.0 up to now)"), text);
        assertTrue(text.contains("Pay period 15/Nov/26 - 14/Dec/26: 11.0 of 168.0 hours logged (10.0 of 120.0 up to now)"), text);
        assertTrue(movedOn("RemindAll"));
    }

    @Test
    void remindUncompleteMailsOnlyUsersShortOfHoursWithTheStoredTemplate() throws Exception {
        // john tops his 5.5 seeded hours up to the 40 required.
        log("john", "2026-12-04", 124200L);
        // The stored subject and body replace the bundled ones, with the placeholders filled per
        // user, as the end of jane's mail shows.
        scheduler.saveUserTemplate("weekly", "emailTemplateUncomplete", "$userFirstName: $hoursLogged of $hoursRequired", "Short $dateFrom");
        new RemindUncompleteJob().execute(null);
        assertEquals("[admin, jane, lead]", mails().keySet().toString());
        assertTrue(mails().get("jane").endsWith("Subject: Short 30/Nov/26\nContent-Type: text/html; charset=UTF-8\n\nJane: 10.0 of 40.0"), mails().get("jane"));
        assertTrue(movedOn("RemindUncomplete"));
    }

    @Test
    void closeJobRefusesWorkOnEarlierDatesWhileTheSchedulerIsEnabled() throws Exception {
        // Before the close job runs, a date before the close date is accepted.
        assertEquals("true", logWork("jane", "05/Dec/26"));
        new CloseJob().execute(null);
        assertTrue(movedOn("Close"));
        // After closing, 5 Dec, before the 6 Dec close date, is refused, while 7 Dec after it
        // stays open.
        assertEquals("false dateField: The timesheet is closed for this date", logWork("jane", "05/Dec/26"));
        assertEquals("true", logWork("jane", "07/Dec/26"));

        // A disabled scheduler closes nothing, whatever close date is stored.
        handler.saveSchedulerSettings(new SchedulerPropertiesImpl(String.format(SETTINGS, "false")), false);
        // Reloads the settings so the disabled flag takes effect without rerunning any job.
        scheduler.getSettings();
        assertEquals("true", logWork("jane", "05/Dec/26"));
    }

    /** The start of the grace period that the lead's dialog shows for the user. */
    private String gracePeriodShown(String user) throws Exception {
        // The dialog is opened as lead; the value of the fromDate input is read from the rendered
        // page, and it is empty when no grace period is shown.
        container.login("lead");
        GracePeriodAction dialog = (GracePeriodAction) container.createAction("tempoGracePeriod");
        dialog.setRequest(form("username", user));
        return StringUtils.substringBetween(render("tempoGracePeriod", dialog.doDefault(), dialog, null), "name=\"fromDate\" value=\"", "\"");
    }

    @Test
    void cleanUpJobDropsExpiredGracePeriodsAndKeepsOpenOnes() throws Exception {
        // Closes the timesheet first so the grace periods matter.
        new CloseJob().execute(null);
        // Jane's grace period expires a day from now; john's expired a minute ago.
        scheduler.addGracePeriod(new GracePeriodModel("jane", day("2026-12-01"), day("2026-12-05"), new DateTime().plusDays(1).toDate()));
        scheduler.addGracePeriod(new GracePeriodModel("john", day("2026-12-01"), day("2026-12-05"), new DateTime().minusMinutes(1).toDate()));
        // An expired grace period still shows until the clean-up job runs.
        assertEquals("01/Dec/26", gracePeriodShown("john"));
        new CleanUpJob().execute(null);
        assertEquals("", gracePeriodShown("john"));
        assertEquals("01/Dec/26", gracePeriodShown("jane"));
        // With his grace period removed, john is refused again on a closed date.
        assertEquals("false dateField: The timesheet is closed for this date", logWork("john", "02/Dec/26"));
    }

    @Test
    void reminderAfterTheCloseJobMovedOnNamesItsOwnPeriodsClosingTime() throws Exception {
        // As after a restart past the period end: the close job runs first and moves on.
        new CloseJob().execute(null);
        // Run after the close job moved on, the reminder still names its own period's closing
        // time: from Sunday 6 Dec the open days are Monday 7 and Tuesday 8.
        new RemindAllJob().execute(null);
        // Two working days open after Sunday 6 Dec.
        assertTrue(mails().get("jane").contains("Registration closes 08/Dec/26 11:59 PM."), mails().get("jane"));
    }
}
