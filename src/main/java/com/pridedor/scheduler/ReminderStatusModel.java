package com.pridedor.scheduler;

import com.pridedor.core.tql.UserResult;

import java.util.Date;

/**
 * One user's hours over fromDate..toDate for a reminder e-mail, as decimal hour strings ("7.5").
 * The "today" figures run up to the reference time of the query (the close date).
 */
public class ReminderStatusModel {

    private static final double HOUR = 3600d;

    private final Date fromDate;
    private final Date toDate;
    private final long required;
    private final long requiredToday;
    private final long worked;
    private final long workedToday;

    /**
     * @param hours the user's result; null counts as nothing required and nothing logged
     */
    public ReminderStatusModel(UserResult hours, Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.required = hours == null ? 0 : hours.getRequired();
        this.requiredToday = hours == null ? 0 : hours.getRequiredToday();
        this.worked = hours == null ? 0 : hours.getWorked();
        this.workedToday = hours == null ? 0 : hours.getWorkedToday();
    }

    private static String toHours(long seconds) {
        return String.valueOf(Math.round(seconds / HOUR * 100) / 100d);
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public String getHoursRequired() {
        return toHours(required);
    }

    public String getHoursLogged() {
        return toHours(worked);
    }

    /**
     * Logged minus required: negative when hours are missing.
     */
    public String getHoursDiff() {
        return toHours(worked - required);
    }

    public String getHoursRequiredToday() {
        return toHours(requiredToday);
    }

    public String getHoursLoggedToday() {
        return toHours(workedToday);
    }

    /**
     * "complete" when the required hours are logged, else "incomplete".
     */
    public String getStatusClass() {
        return worked >= required ? "complete" : "incomplete";
    }
}
