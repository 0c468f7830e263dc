package com.pridedor.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Period;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class TempoViewHelperTest extends ContainerTest {

    private final TempoServiceFactory factory = container.getComponent(TempoServiceFactory.class);
    private final User jane = factory.getUserManager().getUser("jane");
    private final UserPreferences prefs = new UserPreferencesImpl(factory.getUserPreferencesManager().getPreferences(jane));

    /** "TYPE VIEW currentView first..last" of the period the request parameters resolve to. */
    private String period(String... params) {
        Map<String, Object> map = Maps.newHashMap();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        Period period = factory.getViewHelper().getPeriod(map, false, prefs, jane, false, jane);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return period.getType() + " " + period.getView() + " " + period.getCurrentView() + " "
                + day.format(period.getStart()) + ".." + day.format(period.getEnd());
    }

    @Test
    void periodComesFromTheRequestOrTheSavedPreferencesWithItsFallBacks() {
        String month = new SimpleDateFormat("MMyy").format(new Date());
        assertEquals("BILLING PERIOD 1226 2026-12-01..2026-12-31", period("periodType", "BILLING", "periodView", "PERIOD", "period", "1226"));
        // An unreadable period id gives the current period.
        assertEquals("BILLING PERIOD " + month, period("period", "1399").substring(0, 19));

        // Weeks start on Sunday by default; the saved view is used when none is asked for.
        assertEquals("BILLING WEEK 2026-12-17 2026-12-13..2026-12-19", period("periodView", "WEEK", "period", "2026-12-17"));
        assertEquals("BILLING WEEK 2026-12-02 2026-11-29..2026-12-05", period("period", "2026-12-02"));
        assertEquals("BILLING DAY 2026-12-02 2026-12-02..2026-12-02", period("periodView", "DAY", "period", "2026-12-02"));
        assertEquals("BILLING DAY 2026-12-03 2026-12-03..2026-12-03", period("periodView", "DAY", "period", "2026-12-02", "exact", "03/Dec/26"));

        assertEquals("FLEX DATES 2026-11-30 2026-11-30..2026-12-03", period("periodType", "FLEX", "from", "30/Nov/26", "to", "03/Dec/26"));
        // An end before the start drops the flexible dates for the current period of the saved type.
        assertEquals("BILLING PERIOD " + month, period("periodType", "FLEX", "from", "03/Dec/26", "to", "30/Nov/26").substring(0, 19));

        // Not configured, pay periods fall back to billing periods; an unknown type to the saved one.
        assertEquals("BILLING PERIOD 1226 2026-12-01..2026-12-31", period("periodType", "PAY", "periodView", "PERIOD", "period", "1226"));
        assertEquals("BILLING PERIOD 1226 2026-12-01..2026-12-31", period("periodType", "bogus", "period", "1226"));

        PluginSettings settings = container.getComponent(PluginSettingsFactory.class).createSettingsForKey("Tempo.Config");
        settings.put("Tempo.PayPeriodStart", "15");
        settings.put("Tempo.WeekStart", "2");
        assertEquals("PAY PERIOD 15122026 2026-12-15..2027-01-14", period("periodType", "PAY", "periodView", "PERIOD", "period", "15122026"));
        assertEquals("PAY PERIOD 15112026 2026-11-15..2026-12-14", period("period", "1226"));
        assertEquals("PAY WEEK 2026-12-17 2026-12-14..2026-12-20", period("periodView", "WEEK", "period", "2026-12-17"));
    }

    @Test
    void weekAndDayViewsGiveTheCurrentWeekOrDayForAPeriodIdTheyCannotRead() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("BILLING WEEK " + today, period("periodView", "WEEK", "period", "1226").substring(0, 23));
        assertEquals("BILLING DAY " + today + " " + today + ".." + today, period("periodView", "DAY", "period", "1226"));
        // Of the form of a date, but no real date.
        assertEquals("BILLING WEEK " + today, period("periodView", "WEEK", "period", "2026-13-45").substring(0, 23));
    }
}
