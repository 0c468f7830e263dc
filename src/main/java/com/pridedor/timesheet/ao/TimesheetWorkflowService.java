package com.pridedor.timesheet.ao;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Period;
import com.pridedor.properties.PropertyService;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

/**
 * The timesheet workflow: each user's timesheet of a period is open, in review or approved. The
 * status is kept as the billing text property "Tempo.TimesheetStatus-<userKey>-<periodId>" (the
 * Status name; absent = open). Dates belong to the billing period that contains them.
 */
public class TimesheetWorkflowService {
    private static final String PROP_TEMPO_TIMESHEET_STATUS = "Tempo.TimesheetStatus-";

    private final TempoServiceFactory factory;

    public TimesheetWorkflowService(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public boolean isTimesheetWorkflowEnabled() {
        return factory.getGlobalConfig().isTimesheetWorkflowEnabled();
    }

    /**
     * Timesheets follow the billing periods (month view).
     */
    public boolean isTimesheetWorkflowPeriodType() {
        return "period".equals(factory.getGlobalConfig().getTimesheetWorkflowViewType());
    }

    /**
     * Timesheets follow the weeks (week view).
     */
    public boolean isTimesheetWorkflowWeekType() {
        return "week".equals(factory.getGlobalConfig().getTimesheetWorkflowViewType());
    }

    /**
     * The status of the timesheet the period shows; never null.
     */
    public TimesheetStatus.Status getUserTimesheetStatus(User user, Period period) {
        return getUserTimesheetStatus(user, period.getCurrentView());
    }

    /**
     * The status of the user's timesheet of the period ("MMyy" or "ddMMyyyy"); open when none is
     * stored or the user is unknown.
     */
    public TimesheetStatus.Status getUserTimesheetStatus(User user, String period) {
        if (user == null || StringUtils.isBlank(period)) {
            return TimesheetStatus.Status.open;
        }
        PropertyService propertyService = factory.getPropertyService();
        String value = propertyService.getString(propertyService.generateBillingParameters(
                PROP_TEMPO_TIMESHEET_STATUS + UserCompatibilityHelper.getKeyForUser(user) + "-" + period));
        for (TimesheetStatus.Status status : TimesheetStatus.Status.values()) {
            if (status.name().equals(value)) {
                return status;
            }
        }
        return TimesheetStatus.Status.open;
    }

    /**
     * The statuses of the user's timesheets for the billing periods that the days from start to end
     * fall in, in order; none when the workflow is off or the user is unknown.
     */
    public TimesheetStatus[] getWorkflowStatusesForPeriod(User user, Date start, Date end) {
        if (user == null || !isTimesheetWorkflowEnabled()) {
            return new TimesheetStatus[0];
        }
        Map<String, TimesheetStatus> statuses = Maps.newLinkedHashMap();
        for (LocalDate day = new LocalDate(start); !day.isAfter(new LocalDate(end)); day = day.plusDays(1)) {
            Date date = day.toDate();
            String periodId = factory.getPeriodConfig().getPeriodNumberByDate(date);
            TimesheetStatus status = statuses.get(periodId);
            if (status == null) {
                statuses.put(periodId, new TimesheetStatus(getUserTimesheetStatus(user, periodId), date, date));
            } else {
                status.setEnd(date);
            }
        }
        return statuses.values().toArray(new TimesheetStatus[statuses.size()]);
    }

    /**
     * False when the timesheet holding the date is in review or approved: then it is closed for
     * logging. The timesheet is the timesheet user's, or the current user's when none is given.
     */
    public boolean isWorkflowOpenForDate(User currentUser, User timesheetUser, Date date) {
        User user = timesheetUser != null ? timesheetUser : currentUser;
        for (TimesheetStatus status : getWorkflowStatusesForPeriod(user, date, date)) {
            if (status.getStatus() != TimesheetStatus.Status.open) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the close scheduler has closed the date for registration and no grace period
     * re-opens it for the user.
     */
    public boolean isTimesheetEditClosed(User timesheetUser, Date date) {
        TempoSchedulerService schedulerService = factory.getSchedulerService();
        return schedulerService.isClosedByScheduler(date) && !schedulerService.isGraceOpenForUserAndDate(timesheetUser, date);
    }
}
