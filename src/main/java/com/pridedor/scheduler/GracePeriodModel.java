package com.pridedor.scheduler;

import java.util.Date;

/**
 * A grace period of one user: fromDate..toDate (both inclusive) stay open for logging until
 * openUntil.
 */
public class GracePeriodModel {

    private final String userKey;
    private final Date fromDate;
    private final Date toDate;
    private final Date openUntil;

    public GracePeriodModel(String userKey, Date fromDate, Date toDate, Date openUntil) {
        this.userKey = userKey;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.openUntil = openUntil;
    }

    public String getUserKey() {
        return userKey;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Date getOpenUntil() {
        return openUntil;
    }
}
