package com.pridedor.timesheet.ao;

import java.util.Date;

/**
 * The workflow status of one user's timesheet for one period, with the period's days that were
 * asked about (start to end, both included).
 */
public class TimesheetStatus {

    /**
     * The workflow states of a timesheet; the name is what is stored, the code what boards compare.
     */
    public enum Status {
        open(0), review(1), approved(2);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Status status;
    private final Date start;
    private Date end;

    public TimesheetStatus(Status status, Date start, Date end) {
        this.status = status;
        this.start = start;
        this.end = end;
    }

    public Status getStatus() {
        return status;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    void setEnd(Date end) {
        this.end = end;
    }
}
