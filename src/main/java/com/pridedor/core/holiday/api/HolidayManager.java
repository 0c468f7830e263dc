package com.pridedor.core.holiday.api;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.ofbiz.core.entity.GenericValue;

/**
 * Reads the holidays of a holiday scheme from the host's entity store: "TempoHolidayScheme"
 * (id, name, defaultScheme), "TempoHolidaySchemeMember" (schemeId, member user key) and
 * "TempoHoliday" (schemeId, date "yyyy-MM-dd", name, durationSeconds).
 */
public class HolidayManager {

    private final OfBizDelegator delegator;

    public HolidayManager(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    /**
     * The holidays from start to end (whole days) of the user's scheme, or of the default scheme
     * when the user is null or belongs to none.
     */
    public SchemeHolidays getAllHolidaysInPeriodForUser(User user, Date start, Date end) {
        if (user != null) {
            List<GenericValue> members = delegator.findByAnd("TempoHolidaySchemeMember",
                    ImmutableMap.of("member", UserCompatibilityHelper.getKeyForUser(user)));
            if (!members.isEmpty()) {
                return getHolidays(members.get(0).getLong("schemeId"), start, end);
            }
        }
        return getAllHolidaysInPeriodForDefaultScheme(start, end);
    }

    public SchemeHolidays getAllHolidaysInPeriodForDefaultScheme(Date start, Date end) {
        List<GenericValue> schemes = delegator.findByAnd("TempoHolidayScheme", ImmutableMap.of("defaultScheme", "true"));
        return getHolidays(schemes.isEmpty() ? null : schemes.get(0).getLong("id"), start, end);
    }

    private SchemeHolidays getHolidays(Long schemeId, Date start, Date end) {
        Map<String, Long> durations = Maps.newHashMap();
        if (schemeId != null) {
            String from = new LocalDate(start).toString();
            String to = new LocalDate(end).toString();
            for (GenericValue holiday : delegator.findByAnd("TempoHoliday", ImmutableMap.of("schemeId", schemeId))) {
                String date = holiday.getString("date");
                if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                    Long duration = holiday.getLong("durationSeconds");
                    durations.put(date, duration == null ? 0L : duration);
                }
            }
        }
        return new SchemeHolidays(durations);
    }
}
