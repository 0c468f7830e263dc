package com.pridedor.core.holiday.api;

import java.util.Date;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The holidays of one scheme in a date range, with the seconds still required on each (0 = the
 * whole day off).
 */
public class SchemeHolidays {

    private final Map<String, Long> durations;

    /**
     * @param durations required seconds by internal date "yyyy-MM-dd"
     */
    public SchemeHolidays(Map<String, Long> durations) {
        this.durations = durations;
    }

    public boolean isDateHoliday(Date date) {
        return durations.containsKey(new LocalDate(date).toString());
    }

    /**
     * The seconds still required on the date's holiday, or null when the date is no holiday.
     */
    public Long getDurationSeconds(Date date) {
        return durations.get(new LocalDate(date).toString());
    }
}
