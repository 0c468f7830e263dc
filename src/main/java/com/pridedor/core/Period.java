package com.pridedor.core;

import com.atlassian.crowd.embedded.api.User;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.service.period.config.PeriodConfig;
import com.pridedor.view.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * The date range a board shows. The type is "FLEX", "BILLING" or "PAY", the view "PERIOD",
 * "WEEK", "DAY" or "DATES" (FLEX). The current view is the "period" URL value: a period id
 * ("MMyy" or "ddMMyyyy") in the PERIOD view, else the internal date of the start.
 */
public class Period {

    private final TempoServiceFactory factory;
    private final User user;
    private final String type;
    private final String view;
    private final String currentView;
    private final DaySpan span;
    private Map<Date, Long> weekHours;

    private Period(Builder builder, String currentView, Date start, Date end) {
        this.factory = builder.factory;
        this.user = builder.user != null ? builder.user : builder.currentUser;
        this.type = builder.type;
        this.view = builder.view;
        this.currentView = currentView;
        this.span = new DaySpan(factory, start, end);
    }

    /**
     * The raw "period" request value when it is a real period id ("MMyy" or "ddMMyyyy") in the
     * PERIOD view and a real internal date in the others, else "".
     */
    public static String getValidatedPeriod(String period, String view) {
        String value = StringUtils.trimToEmpty(period);
        boolean periodId = PeriodConfig.VIEW_PERIOD.equals(view);
        if (!value.matches(periodId ? "\\d{4}|\\d{8}" : "\\d{4}-\\d{2}-\\d{2}")) {
            return "";
        }
        try {
            DateUtils.parseDateStrictly(value, new String[] {periodId ? (value.length() == 8 ? "ddMMyyyy" : "MMyy") : "yyyy-MM-dd"});
            return value;
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * The BILLING or PAY period with the id selectedPeriod, seen by the user.
     */
    public static Period fromPeriod(TempoServiceFactory factory, String periodType, String selectedPeriod, String unused, boolean isLead, User user) {
        return new Builder(factory, user).withAdmin(isLead).withType(periodType).withView(PeriodConfig.VIEW_PERIOD)
                .withCurrentView(selectedPeriod).withStart(factory.getPeriodConfig().parsePeriodId(selectedPeriod)).build();
    }

    /**
     * A context for the period's user, holding this period.
     */
    public Context createContext() {
        Context context = new Context(factory, user);
        context.setPeriod(this);
        return context;
    }

    public DaySpan getSpan() {
        return span;
    }

    public List<Day> getDays() {
        return span.getDays();
    }

    public Date getStart() {
        return span.getStart();
    }

    public Date getEnd() {
        return span.getEnd();
    }

    public String getCurrentView() {
        return currentView;
    }

    public String getType() {
        return type;
    }

    public String getView() {
        return view;
    }

    /**
     * The URL parameters that show this period again, for appending to "...jspa?v=1" in HTML.
     */
    public String getCurrentParamsHtml() {
        StringBuilder params = new StringBuilder();
        params.append("&amp;periodType=").append(escape(type));
        params.append("&amp;periodView=").append(escape(view));
        params.append("&amp;period=").append(escape(currentView));
        if (PeriodConfig.FLEX.equals(type)) {
            params.append("&amp;from=").append(escape(factory.getLocalizationService().formatDefault(getStart())));
            params.append("&amp;to=").append(escape(factory.getLocalizationService().formatDefault(getEnd())));
        }
        return params.toString();
    }

    private String escape(String value) {
        return StringEscapeUtils.escapeHtml(factory.getTempoHelper().URLEncode(value));
    }

    public boolean isDayView() {
        return PeriodConfig.VIEW_DAY.equals(view);
    }

    public boolean isWeekView() {
        return PeriodConfig.VIEW_WEEK.equals(view);
    }

    public boolean isMonthView() {
        return PeriodConfig.VIEW_PERIOD.equals(view);
    }

    public boolean isBillingPeriod() {
        return isMonthView() && PeriodConfig.BILLING.equals(type);
    }

    /**
     * Sums the required seconds of the days per week, keyed by the week's first day in the period.
     */
    public void calculateWeekHours() {
        Map<Date, Long> hours = Maps.newLinkedHashMap();
        int weekStart = factory.getPeriodConfig().getWeekStartInt();
        Date week = null;
        Calendar calendar = Calendar.getInstance();
        for (Day day : getDays()) {
            calendar.setTime(day.getDate());
            if (week == null || calendar.get(Calendar.DAY_OF_WEEK) == weekStart) {
                week = day.getDate();
                hours.put(week, 0L);
            }
            hours.put(week, hours.get(week) + day.getRequired());
        }
        weekHours = hours;
    }

    /**
     * The required seconds of each week of the period, by the week's first day (see calculateWeekHours).
     */
    public Map<Date, Long> getWeekHours() {
        return weekHours;
    }

    public static class Builder {

        private final TempoServiceFactory factory;
        private final User currentUser;
        private User user;
        private boolean admin;
        private boolean planning;
        private String type;
        private String view;
        private String currentView;
        private Date start;
        private Date end;

        public Builder(TempoServiceFactory factory, User currentUser) {
            this.factory = factory;
            this.currentUser = currentUser;
        }

        public Builder withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public Builder withPlanning(boolean planning) {
            this.planning = planning;
            return this;
        }

        public Builder withUser(User user) {
            this.user = user;
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withView(String view) {
            this.view = view;
            return this;
        }

        public Builder withCurrentView(String currentView) {
            this.currentView = currentView;
            return this;
        }

        public Builder withStart(Date start) {
            this.start = start;
            return this;
        }

        public Builder withEnd(Date end) {
            this.end = end;
            return this;
        }

        /**
         * FLEX runs from start to end, or to the end of the billing period of start; WEEK from
         * start to start + 6 days; DAY covers start; PERIOD is the billing or pay period that
         * holds start (or the period named by the current view). What is not given is taken from
         * today.
         */
        public Period build() {
            PeriodConfig config = factory.getPeriodConfig();
            if (StringUtils.isBlank(type)) {
                type = PeriodConfig.BILLING;
            }
            if (StringUtils.isBlank(view)) {
                view = PeriodConfig.FLEX.equals(type) ? PeriodConfig.VIEW_DATES : PeriodConfig.VIEW_PERIOD;
            }
            Date from = start;
            Date to = end;
            String label = currentView;
            if (PeriodConfig.FLEX.equals(type)) {
                if (from == null) {
                    from = config.getPeriodStart(new Date(), PeriodConfig.BILLING);
                }
                if (to == null) {
                    to = config.getPeriodEnd(config.getPeriodStart(from, PeriodConfig.BILLING));
                }
            } else if (PeriodConfig.VIEW_WEEK.equals(view)) {
                if (from == null) {
                    Calendar calendar = TempoDateUtils.getToDayTruncated();
                    for (int i = 0; i < 7 && calendar.get(Calendar.DAY_OF_WEEK) != config.getWeekStartInt(); i++) {
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    from = calendar.getTime();
                }
                if (to == null) {
                    to = TempoDateUtils.addDays(from, 6);
                }
            } else if (PeriodConfig.VIEW_DAY.equals(view)) {
                if (from == null) {
                    from = new Date();
                }
                to = from;
            } else {
                if (from == null || from.getTime() == 0L) {
                    from = config.parsePeriodId(label);
                }
                if (from.getTime() == 0L) {
                    from = new Date();
                }
                from = config.getPeriodStart(from, type);
                to = config.getPeriodEnd(from);
                label = config.getPeriodNumberByDate(from, type);
            }
            if (StringUtils.isBlank(label)) {
                label = factory.getLocalizationService().formatInternal(from);
            }
            return new Period(this, label, from, to);
        }
    }
}
