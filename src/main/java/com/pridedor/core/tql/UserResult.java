package com.pridedor.core.tql;

import com.atlassian.crowd.embedded.api.User;
import com.pridedor.core.TempoLogDay;
import com.pridedor.timesheet.ao.TimesheetStatus;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

/**
 * One user's figures in a result, in seconds: worked over the query's rows and required over its
 * span, in total and up to the query's reference time ("today").
 */
public class UserResult implements Comparable<UserResult> {
    private final String userKey;
    private final User user;
    private final String staffId;
    private final long requiredToday;
    private final long required;
    private final TimesheetStatus[] timesheetStatuses;

    private long worked;
    private long workedToday;
    private String progress = "";
    private String total;
    private String workflowStatus;
    private int periodStatus;

    /**
     * timesheetStatuses is null without a span; user is null for an author that resolves to no
     * user.
     */
    public UserResult(String userKey, User user, String staffId, Map<Date, TempoLogDay> tempoLogDays, long today,
            long totalRequired, boolean highlightMissing, Query query, TimesheetStatus[] timesheetStatuses) {
        this.userKey = userKey;
        this.user = user;
        this.staffId = staffId;
        this.requiredToday = today;
        this.required = totalRequired;
        this.timesheetStatuses = timesheetStatuses;
    }

    /**
     * Counts the row's worked seconds; those of days before today also count toward
     * getWorkedToday(), matching how the required seconds up to today are summed.
     */
    public void add(Row row, Date today) {
        Long seconds = (Long) row.getValue("worked");
        if (seconds == null) {
            return;
        }
        worked += seconds;
        Date date = row.getDate("date");
        if (date != null && today.after(new LocalDate(date).toDate())) {
            workedToday += seconds;
        }
    }

    public long getWorked() {
        return worked;
    }

    public long getWorkedToday() {
        return workedToday;
    }

    public long getRequired() {
        return required;
    }

    public long getRequiredToday() {
        return requiredToday;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public User getUser() {
        return user;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getStaffId() {
        return staffId;
    }

    /**
     * The upper-case first letters of the display name, or of the user key when no user is known.
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        for (String part : StringUtils.split(getSortName())) {
            initials.append(Character.toUpperCase(part.charAt(0)));
        }
        return initials.toString();
    }

    public TimesheetStatus[] getTimesheetStatuses() {
        return timesheetStatuses;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public void setPeriodStatus(int periodStatus) {
        this.periodStatus = periodStatus;
    }

    private String getSortName() {
        return StringUtils.defaultString(user == null ? userKey : user.getDisplayName());
    }

    /**
     * By display name, ignoring case, then by user key.
     */
    public int compareTo(UserResult other) {
        int result = getSortName().compareToIgnoreCase(other.getSortName());
        if (result == 0) {
            result = StringUtils.defaultString(userKey).compareTo(StringUtils.defaultString(other.userKey));
        }
        return result;
    }
}
