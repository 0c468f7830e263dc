package com.pridedor.timesheet.ao;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.core.Period;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * The timesheet workflow: each user's timesheet of a period is open, in review or approved. The
 * status is kept as the billing text property "Tempo.TimesheetStatus-<userKey>-<periodKey>" (the
 * Status name; absent = open). The period key follows the workflow's view type: the internal date
 * of the week's first day for "week", else the billing period id ("MMyy") of the date.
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
     * The status of the timesheet that holds the period's first day; never null.
     */
    public TimesheetStatus.Status getUserTimesheetStatus(User user, Period period) {
        return getStatus(user, getPeriodKey(period.getStart()));
    }

    /**
     * The status of the user's timesheet that holds the "period" value of a view ("MMyy",
     * "ddMMyyyy" or an internal date); open when none is stored or the user is unknown.
     */
    public TimesheetStatus.Status getUserTimesheetStatus(User user, String period) {
        return StringUtils.isBlank(period) ? TimesheetStatus.Status.open : getStatus(user, getPeriodKey(period));
    }

    /**
     * Stores the status of the user's timesheet that holds the "period" value of a view.
     */
    public void setUserTimesheetStatus(User user, String period, TimesheetStatus.Status status) throws GenericEntityException {
        factory.getPropertyService().store(getStatusProperty(user, getPeriodKey(period)), status.name());
    }

    private TimesheetStatus.Status getStatus(User user, String periodKey) {
        if (user == null) {
            return TimesheetStatus.Status.open;
        }
        String value = factory.getPropertyService().getString(getStatusProperty(user, periodKey));
        for (TimesheetStatus.Status status : TimesheetStatus.Status.values()) {
            if (status.name().equals(value)) {
                return status;
            }
        }
        return TimesheetStatus.Status.open;
    }

    private Map getStatusProperty(User user, String periodKey) {
        return factory.getPropertyService().generateBillingParameters(
                PROP_TEMPO_TIMESHEET_STATUS + UserCompatibilityHelper.getKeyForUser(user) + "-" + periodKey);
    }

    private String getPeriodKey(String period) {
        return getPeriodKey(period.contains("-") ? factory.getLocalizationService().parseInternal(period)
                : factory.getPeriodConfig().parsePeriodId(period));
    }

    /**
     * The key of the workflow period that holds the date (see the class comment).
     */
    private String getPeriodKey(Date date) {
        if (!isTimesheetWorkflowWeekType()) {
            return factory.getPeriodConfig().getPeriodNumberByDate(date);
        }
        Calendar day = TempoDateUtils.getDateTruncated(date);
        for (int i = 0; i < 7 && day.get(Calendar.DAY_OF_WEEK) != factory.getPeriodConfig().getWeekStartInt(); i++) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return factory.getLocalizationService().formatInternal(day.getTime());
    }

    /**
     * The statuses of the user's timesheets for the workflow periods that the days from start to end
     * fall in, in order; none when the workflow is off or the user is unknown.
     */
    public TimesheetStatus[] getWorkflowStatusesForPeriod(User user, Date start, Date end) {
        if (user == null || !isTimesheetWorkflowEnabled()) {
            return new TimesheetStatus[0];
        }
        Map<String, TimesheetStatus> statuses = Maps.newLinkedHashMap();
        for (LocalDate day = new LocalDate(start); !day.isAfter(new LocalDate(end)); day = day.plusDays(1)) {
            Date date = day.toDate();
            String periodId = getPeriodKey(date);
            TimesheetStatus status = statuses.get(periodId);
            if (status == null) {
                statuses.put(periodId, new TimesheetStatus(getStatus(user, periodId), date, date));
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
