/*
 * Checks the scheduler service and its settings handler inside the shared container: which Quartz
 * jobs exist after a start and a stop, how closing times, period ends and period starts are
 * derived, and which mail templates come back. The components are taken from the container when
 * each test instance is built. A start is simulated by calling afterPropertiesSet on the service
 * after the stored settings property has been changed. Job names are read from the "Tempo jobs"
 * group and sorted, so comparisons don't depend on the order the jobs were registered in.
 */
package com.pridedor.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.ManagerFactory;
import com.pridedor.TempoServiceFactory;
import com.pridedor.properties.PropertyService;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;

import standin.ContainerTest;

class TempoSchedulerServiceImplTest extends ContainerTest {

    /**
     * Key of the stored scheduler settings property; removing or overwriting the value under it
     * decides what the next afterPropertiesSet reads.
     */
    private static final Map SETTINGS = EasyMap.build("entityName", "Tempo.Scheduler", "entityId", 1,
            "propertyKey", "Tempo.SchedulerSettings", "type", 6);

    private final TempoServiceFactory factory = container.getComponent(TempoServiceFactory.class);
    private final TempoSchedulerService scheduler = container.getComponent(TempoSchedulerService.class);
    private final SchedulerSettingsHandler handler = container.getComponent(SchedulerSettingsHandler.class);

    /**
     * Accepts "yyyy-MM-dd" or a full timestamp; a 10-character date gets midnight appended, so
     * "2026-11-30" parses as "2026-11-30 00:00:00" in the local zone. The value is rewrapped as a
     * plain Date because Timestamp.equals is false for any non-Timestamp argument, which would
     * fail the assertEquals calls against the service's dates.
     */
    private static Date at(String time) {
        return new Date(Timestamp.valueOf(time.length() == 10 ? time + " 00:00:00" : time).getTime());
    }

    private String jobs() throws Exception {
        String[] names = ManagerFactory.getScheduler().getJobNames("Tempo jobs");
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    void jobsAreRegisteredOnStartWhenEnabledAndActiveAndRemovedOnStop() throws Exception {
        PropertyService properties = factory.getPropertyService();
        // The seed's settings: enabled by billing period, with both reminders.
        assertEquals("[Tempo Clean Up Grace Periods Job, Tempo Close for Timesheet Log Work job, Tempo Timesheet Reminder job, "
                + "Tempo Timesheet Uncomplete Reminder job]", jobs());
        // Without stored settings, the defaults are saved: disabled, no jobs.
        container.stop();
        // The container is stopped first, so the seeded jobs are gone before the start logic runs
        // again without stored settings.
        properties.remove(SETTINGS);
        ((InitializingBean) scheduler).afterPropertiesSet();
        assertTrue(properties.getString(SETTINGS).contains("enabled=\"false\""));
        assertEquals("[]", jobs());

        // No remindUncomplete attribute here, so the uncomplete reminder job is missing from the
        // list below while the other three are registered.
        handler.saveSchedulerSettings(new SchedulerPropertiesImpl(
                "<scheduler type=\"weekly\" enabled=\"true\" active=\"true\" remindAll=\"true\" weekday=\"4\"/>"));
        ((InitializingBean) scheduler).afterPropertiesSet();
        assertEquals("[Tempo Clean Up Grace Periods Job, Tempo Close for Timesheet Log Work job, Tempo Timesheet Reminder job]", jobs());
        JobProperties remindAll = scheduler.getRemindAllProperties();
        assertEquals(remindAll.getCloseDate(), remindAll.getNextExecuteDate());
        // Joda numbers days Monday=1 to Sunday=7 while Calendar numbers Sunday=1, so Joda's
        // Wednesday 3 plus 1 gives Calendar.WEDNESDAY 4, matching weekday="4" in the settings.
        assertEquals(Calendar.WEDNESDAY, new DateTime(remindAll.getCloseDate()).getDayOfWeek() + 1);
        // The close job runs two open work days after the reminder's close date, computed by the
        // same handler method tested below.
        assertEquals(handler.getRegistrationClosingTime(remindAll.getCloseDate(), 2), scheduler.getCloseProperties().getNextExecuteDate());

        container.stop();
        assertEquals("[]", jobs());

        // Unreadable settings are dropped for the defaults on start.
        properties.store(SETTINGS, "<scheduler");
        ((InitializingBean) scheduler).afterPropertiesSet();
        // Besides the defaults being written back, the close scheduler reports itself disabled.
        assertFalse(scheduler.isCloseSchedulerEnabled());
        assertTrue(properties.getString(SETTINGS).contains("enabled=\"false\""));
    }

    /**
     * 23 Dec 2026 is a Wednesday: counting two open days takes Thursday 24th, skips Friday 25th
     * and the weekend, and ends on Monday 28th, keeping 23:59:59. In the second case 4 Dec plus 7
     * days gives 11 Dec.
     */
    @Test
    void registrationClosesAfterTheOpenWorkDays() {
        // The weekend is skipped; the half holiday on the 24th counts, Christmas Day does not.
        assertEquals(at("2026-12-28 23:59:59"), handler.getRegistrationClosingTime(at("2026-12-23 23:59:59"), 2));
        // Not reached within eight days: plain calendar days.
        assertEquals(at("2026-12-11 23:59:59"), handler.getRegistrationClosingTime(at("2026-12-04 23:59:59"), 7));
    }

    @Test
    void periodEndAndFromDateFollowTheSchedulerType() {
        // Period "1226" is December 2026 here, so the period type ends on its last day at
        // 23:59:59.
        assertEquals(at("2026-12-31 23:59:59"), handler.getSchedulerPeriodEndDate("period", "1226", 1));
        Date weekly = handler.getSchedulerPeriodEndDate("weekly", "1226", Calendar.WEDNESDAY);
        assertEquals(Calendar.WEDNESDAY, new DateTime(weekly).getDayOfWeek() + 1);
        // 86399 seconds into the day is 23:59:59, its last second.
        assertEquals(86399, new DateTime(weekly).getSecondOfDay());
        // Depends on the clock: the weekly end is the next Wednesday after now, less than a week
        // away.
        assertTrue(weekly.after(new Date()) && weekly.before(new DateTime().plusWeeks(1).toDate()));
        // Biweekly ends one week after the weekly end for the same weekday.
        assertEquals(new DateTime(weekly).plusWeeks(1).toDate(), handler.getSchedulerPeriodEndDate("biweekly", "1226", Calendar.WEDNESDAY));

        // From Sunday 6 Dec 2026, weekly goes back to Monday 30 Nov, biweekly a further week to 23
        // Nov, and period to the first of the month, all at midnight.
        assertEquals(at("2026-11-30"), scheduler.getFromDate(at("2026-12-06 23:59:59"), "weekly"));
        assertEquals(at("2026-11-23"), scheduler.getFromDate(at("2026-12-06 23:59:59"), "biweekly"));
        assertEquals(at("2026-12-01"), scheduler.getFromDate(at("2026-12-31 23:59:59"), "period"));
    }

    @Test
    void bundledTemplatesAreUsedUntilOthersAreStored() throws Exception {
        // With no stored template the bundled subject is returned, its placeholders still
        // unreplaced.
        assertEquals("Timesheet reminder: $dateFrom - $dateTo", scheduler.getEmailSubject("weekly", "emailTemplateAll"));
        // The default shows the billing block for weekly reminders, not for period ones.
        assertTrue(scheduler.getEmailTemplate(factory, "weekly", "emailTemplateAll").contains("Billing period ${period-dateFrom}"));
        assertFalse(scheduler.getEmailTemplate(factory, "period", "emailTemplateAll").contains("Billing period"));

        // Stored only for the weekly type and the all-users template; the assertions below show
        // that the uncomplete subject and the biweekly template keep their bundled text.
        scheduler.saveUserTemplate("weekly", "emailTemplateAll", "Body", "Subject");
        assertEquals("Body", scheduler.getEmailTemplate(factory, "weekly", "emailTemplateAll"));
        assertEquals("Subject", scheduler.getEmailSubject("weekly", "emailTemplateAll"));
        assertEquals("Your timesheet for $dateFrom - $dateTo is not complete", scheduler.getEmailSubject("weekly", "emailTemplateUncomplete"));
        assertTrue(scheduler.getEmailTemplate(factory, "biweekly", "emailTemplateAll").contains("timesheet reminder"));
    }
}
