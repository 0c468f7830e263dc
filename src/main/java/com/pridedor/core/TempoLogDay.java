/*
 * Holds one day of a log. The logged seconds are fixed when it is built; the required seconds, the
 * missing-time flag and the links to the neighbouring days are filled in later through setters.
 */
package com.pridedor.core;

/**
 * One day of a user's log: the seconds logged, the seconds required and the neighbouring days.
 */
public class TempoLogDay {

    private final Day day;
    private final long seconds;
    private long required;
    private boolean highlightMissing;
    private TempoLogDay previous;
    private TempoLogDay next;

    /**
     * GroupResult uses this form for days whose summed seconds are absent or not above zero.
     */
    public TempoLogDay(Day day) {
        this(day, 0L);
    }

    public TempoLogDay(Day day, long seconds) {
        this.day = day;
        this.seconds = seconds;
    }

    public Day getDay() {
        return day;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setRequired(long required) {
        this.required = required;
    }

    public void setHighlightMissing(boolean highlightMissing) {
        this.highlightMissing = highlightMissing;
    }

    public void setPrevious(TempoLogDay previous) {
        this.previous = previous;
    }

    public void setNext(TempoLogDay next) {
        this.next = next;
    }
}
