package com.pridedor.worklog.validation;

import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.security.PermissionManager;
import com.pridedor.timesheet.ao.TimesheetStatus;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Checks whether a user may change worklogs on an issue and parses the time entries of the
 * worklog forms.
 */
public class WorklogValidationService {
    private static final Logger log = Logger.getLogger(WorklogValidationService.class);

    private static final int WORK_ON_ISSUES = 20;
    private static final int EDIT_OWN_WORKLOGS = 40;
    private static final int EDIT_ALL_WORKLOGS = 41;

    private static final long MINUTE = DateUtils.Duration.MINUTE.getSeconds();
    private static final long HOUR = DateUtils.Duration.HOUR.getSeconds();
    /** A day of work is 8 hours, a week 5 such days. */
    private static final long DAY = 8 * HOUR;
    private static final long WEEK = 5 * DAY;

    private static final String NUMBER = "(\\d+(?:[.,]\\d+)?|[.,]\\d+)";
    private static final Pattern HOURS = Pattern.compile(NUMBER);
    private static final Pattern DURATION = Pattern.compile("(" + NUMBER + "\\s*[wdhm]\\s*)+", Pattern.CASE_INSENSITIVE);
    private static final Pattern DURATION_PART = Pattern.compile(NUMBER + "\\s*([wdhm])", Pattern.CASE_INSENSITIVE);

    private final PermissionManager permissionManager;

    public WorklogValidationService(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * The user may work on the issue and edit worklogs on it; a missing user or issue may not.
     */
    public WorklogValidationResult validate(User user, Issue issue) {
        boolean editWorklogs = canEditWorklogs(user, issue);
        return new WorklogValidationResult(editWorklogs, editWorklogs);
    }

    /**
     * A worklog row is valid when it may be edited and its date is not in a timesheet of its
     * author that is in review or approved.
     */
    public WorklogValidationResult validate(User loggedInUser, Issue issue, User worklogUser, Date date, boolean internal,
                                            boolean userCanEditWorklogs, boolean admin, TimesheetStatus[] timesheetStatuses) {
        boolean valid = userCanEditWorklogs && !isTimesheetClosed(date, timesheetStatuses);
        return new WorklogValidationResult(valid, userCanEditWorklogs);
    }

    /**
     * The user may change the worklog: one of their own where they may edit worklogs on its issue,
     * anyone's with the edit-all permission; a missing worklog may not be changed.
     */
    public boolean canEditWorklog(User user, Worklog worklog) {
        return worklog != null && canEditWorklogs(user, worklog.getIssue())
                && (user.getName().equals(worklog.getAuthor()) || permissionManager.hasPermission(EDIT_ALL_WORKLOGS, worklog.getIssue(), user));
    }

    private boolean isTimesheetClosed(Date date, TimesheetStatus[] timesheetStatuses) {
        if (date == null || timesheetStatuses == null) {
            return false;
        }
        LocalDate day = new LocalDate(date);
        for (TimesheetStatus status : timesheetStatuses) {
            if (status.getStatus() != TimesheetStatus.Status.open
                    && !day.isBefore(new LocalDate(status.getStart())) && !day.isAfter(new LocalDate(status.getEnd()))) {
                return true;
            }
        }
        return false;
    }

    private boolean canEditWorklogs(User user, Issue issue) {
        if (user == null || issue == null) {
            return false;
        }
        return permissionManager.hasPermission(WORK_ON_ISSUES, issue, user)
                && (permissionManager.hasPermission(EDIT_OWN_WORKLOGS, issue, user) || permissionManager.hasPermission(EDIT_ALL_WORKLOGS, issue, user));
    }

    /**
     * Parses "1h 30m", "2h", "45m", "1d" (8 hours), "1w" (5 days) or decimal hours ("1.5" or
     * "1,5"); a leading minus gives negative seconds. A blank entry gives -2, the "no value"
     * marker.
     */
    public TimeEntryValidationResult validateTimeEntry(String time, User user) {
        if (StringUtils.isBlank(time)) {
            return new TimeEntryValidationResult(TimeEntryValidationResult.TimeEntryType.EMPTY_TIME, -2);
        }
        String entry = time.trim();
        boolean negative = entry.startsWith("-");
        if (negative) {
            entry = entry.substring(1).trim();
        }

        long seconds;
        if (HOURS.matcher(entry).matches()) {
            seconds = Math.round(parseNumber(entry) * HOUR);
        } else if (DURATION.matcher(entry).matches()) {
            double total = 0;
            Matcher part = DURATION_PART.matcher(entry);
            while (part.find()) {
                total += parseNumber(part.group(1)) * getUnitSeconds(part.group(2));
            }
            seconds = Math.round(total);
        } else {
            log.debug("Not a time entry: " + time);
            return new TimeEntryValidationResult(TimeEntryValidationResult.TimeEntryType.NOT_A_NUMBER, 0);
        }
        return new TimeEntryValidationResult(TimeEntryValidationResult.TimeEntryType.VALID_TIME, negative ? -seconds : seconds);
    }

    private double parseNumber(String number) {
        return Double.parseDouble(number.replace(',', '.'));
    }

    private long getUnitSeconds(String unit) {
        switch (Character.toLowerCase(unit.charAt(0))) {
            case 'w':
                return WEEK;
            case 'd':
                return DAY;
            case 'h':
                return HOUR;
            default:
                return MINUTE;
        }
    }
}
