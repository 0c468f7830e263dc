package com.pridedor.core;

import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.i18n.LocalizationService;

import java.util.Date;

/**
 * One day of a span, at local midnight. The required seconds add up over every user the day is
 * shown for.
 */
public class Day {

    private final Date date;
    private final TempoServiceFactory factory;
    private long defaultWorkload;
    private boolean userTimesheet;
    private long required;

    public Day(Date date, TempoServiceFactory factory) {
        this.date = TempoDateUtils.getDateTruncated(date).getTime();
        this.factory = factory;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The weekday and date, e.g. "Monday, 05/Jan/26".
     */
    public String getFullDate() {
        return factory.getLocalizationService().format(date, "EEEE, " + LocalizationService.DEFAULT_FORMAT);
    }

    public void setDefaultWorkload(long defaultWorkload) {
        this.defaultWorkload = defaultWorkload;
    }

    public void setUserTimesheet(boolean userTimesheet) {
        this.userTimesheet = userTimesheet;
    }

    public long getRequired() {
        return required;
    }

    public void addRequired(long seconds) {
        required += seconds;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Day && date.equals(((Day) other).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
