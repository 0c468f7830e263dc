package com.pridedor.common;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Date arithmetic in the server's default time zone.
 */
public class TempoDateUtils {

    /**
     * The day of the date at 00:00:00.000.
     */
    public static Calendar getDateTruncated(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar getToDayTruncated() {
        return getDateTruncated(new Date());
    }

    /**
     * The start of the date's day. Null and epoch zero (an unreadable date) stay epoch zero.
     */
    public static DateTime getSafeStartDate(Date date) {
        if (date == null || date.getTime() == 0L) {
            return new DateTime(0L);
        }
        return new DateTime(getDateTruncated(date).getTime());
    }

    /**
     * The last millisecond of the date's day. Null and epoch zero (an unreadable date) stay epoch
     * zero.
     */
    public static DateTime getSafeEndDate(Date date) {
        if (date == null || date.getTime() == 0L) {
            return new DateTime(0L);
        }
        return getSafeStartDate(date).plusDays(1).minusMillis(1);
    }

    public static Date getDateAs235959(Date date) {
        Calendar calendar = getDateTruncated(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addWeeks(Date date, int weeks) {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
