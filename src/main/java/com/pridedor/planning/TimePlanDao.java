package com.pridedor.planning;

import java.util.Date;

import org.ofbiz.core.entity.GenericValue;

/**
 * One time plan, read from a "TempoTimePlan" entity row: a user's planned seconds per day on an
 * issue from start to end (both days included).
 */
public class TimePlanDao {
    public static final String ENTITY = "TempoTimePlan";

    private final Long id;
    private final String collaborator;
    private final Long issueId;
    private final Date start;
    private final Date end;
    private final long secondsPerDay;

    public TimePlanDao(GenericValue row) {
        this.id = row.getLong("id");
        this.collaborator = row.getString("collaborator");
        this.issueId = row.getLong("issue");
        this.start = row.getTimestamp("start");
        this.end = row.getTimestamp("end");
        Long seconds = row.getLong("secondsPerDay");
        this.secondsPerDay = seconds == null ? 0L : seconds;
    }

    public Long getId() {
        return id;
    }

    /**
     * The planned user's key.
     */
    public String getCollaborator() {
        return collaborator;
    }

    public Long getIssueId() {
        return issueId;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public long getSecondsPerDay() {
        return secondsPerDay;
    }
}
