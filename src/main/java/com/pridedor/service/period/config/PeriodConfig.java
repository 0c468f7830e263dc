package com.pridedor.service.period.config;

import com.google.common.collect.ImmutableSet;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;

import is.origo.jira.plugin.common.CommonModel;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Period rules over the global settings. Billing periods are calendar months, named "MMyy". Pay
 * periods run from the configured day of one month ("Tempo.PayPeriodStart", 2 to 28) to the day
 * before it in the next, named "ddMMyyyy" of their first day; with the first of the month they
 * would equal the billing periods and are not offered. The week starts on the Calendar
 * DAY_OF_WEEK in "Tempo.WeekStart".
 */
public class PeriodConfig {

    public static final String FLEX = "FLEX";
    public static final String BILLING = "BILLING";
    public static final String PAY = "PAY";
    public static final String VIEW_PERIOD = "PERIOD";
    public static final String VIEW_WEEK = "WEEK";
    public static final String VIEW_DAY = "DAY";
    public static final String VIEW_DATES = "DATES";

    private static final Set<String> TYPES = ImmutableSet.of(FLEX, BILLING, PAY);
    private static final Set<String> VIEWS = ImmutableSet.of(VIEW_PERIOD, VIEW_WEEK, VIEW_DAY);

    private final TempoServiceFactory factory;

    public PeriodConfig(TempoServiceFactory factory) {
        this.factory = factory;
    }

    /**
     * The known period type, or null.
     */
    public String getValidPeriodType(String periodType) {
        String type = StringUtils.upperCase(StringUtils.trim(periodType));
        return TYPES.contains(type) ? type : null;
    }

    /**
     * The known period view, or null.
     */
    public String getValidPeriodView(String periodView) {
        String view = StringUtils.upperCase(StringUtils.trim(periodView));
        return VIEWS.contains(view) ? view : null;
    }

    public boolean showPayPeriod() {
        return getPayPeriodStartDay() > 1;
    }

    private int getPayPeriodStartDay() {
        int day = CommonModel.getIntValue(factory.getGlobalConfig().getPayPeriodStart());
        return Math.max(1, Math.min(day, 28));
    }

    private boolean isPay(String periodType) {
        return PAY.equals(periodType) && showPayPeriod();
    }

    public String getCurrentPeriodString() {
        return getCurrentPeriodString(BILLING);
    }

    /**
     * The id of today's PAY period, or of today's billing period for any other type.
     */
    public String getCurrentPeriodString(String periodType) {
        return getPeriodNumberByDate(new Date(), periodType);
    }

    public String getPeriodNumberByDate(Date date) {
        return getPeriodNumberByDate(date, BILLING);
    }

    public String getPeriodNumberByDate(Date date, String periodType) {
        return factory.getLocalizationService().format(getPeriodStart(date, periodType), isPay(periodType) ? "ddMMyyyy" : "MMyy");
    }

    /**
     * The first day (00:00) of the period of the type that holds the date.
     */
    public Date getPeriodStart(Date date, String periodType) {
        int startDay = isPay(periodType) ? getPayPeriodStartDay() : 1;
        Calendar calendar = TempoDateUtils.getDateTruncated(date);
        if (calendar.get(Calendar.DAY_OF_MONTH) < startDay) {
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, startDay);
        return calendar.getTime();
    }

    /**
     * The last day (00:00) of the period that starts on periodStart.
     */
    public Date getPeriodEnd(Date periodStart) {
        return TempoDateUtils.addDays(TempoDateUtils.addMonths(periodStart, 1), -1);
    }

    /**
     * The first day of the period id: "ddMMyyyy" when it has 8 characters, else "MMyy"; epoch
     * zero when it cannot be read.
     */
    public Date parsePeriodId(String periodId) {
        String pattern = StringUtils.length(periodId) == 8 ? "ddMMyyyy" : "MMyy";
        return factory.getLocalizationService().parse(periodId, pattern);
    }

    /**
     * The last day (00:00) of the period with the id.
     */
    public Calendar getPeriodEndDate(String periodId) {
        return TempoDateUtils.getDateTruncated(getPeriodEnd(parsePeriodId(periodId)));
    }

    /**
     * The first day from date on that falls on the weekday (a Calendar DAY_OF_WEEK), at 23:59:59.
     */
    public Date getEndOfWeek(Date date, int weekday) {
        Calendar calendar = TempoDateUtils.getDateTruncated(date);
        for (int i = 0; i < 7 && calendar.get(Calendar.DAY_OF_WEEK) != weekday; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return TempoDateUtils.getDateAs235959(calendar.getTime());
    }

    /**
     * The first day of the week as a Calendar DAY_OF_WEEK (1 = Sunday .. 7); Sunday when the
     * setting holds no such day.
     */
    public int getWeekStartInt() {
        int weekStart = CommonModel.getIntValue(factory.getGlobalConfig().getWeekStart());
        return weekStart >= Calendar.SUNDAY && weekStart <= Calendar.SATURDAY ? weekStart : Calendar.SUNDAY;
    }
}
