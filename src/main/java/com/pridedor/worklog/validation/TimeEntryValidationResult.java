package com.pridedor.worklog.validation;

/**
 * A time entry typed into a form: its kind and, for a parsed entry, its length in seconds
 * (negative for a negative entry).
 */
public class TimeEntryValidationResult {

    public enum TimeEntryType {
        EMPTY_TIME,
        NOT_A_NUMBER,
        VALID_TIME
    }

    private final TimeEntryType type;
    private final long seconds;

    public TimeEntryValidationResult(TimeEntryType type, long seconds) {
        this.type = type;
        this.seconds = seconds;
    }

    public TimeEntryType getType() {
        return type;
    }

    public long getSeconds() {
        return seconds;
    }
}
