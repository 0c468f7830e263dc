package com.pridedor.scheme.workload.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.ImmutableMap;
import com.pridedor.core.holiday.api.SchemeHolidays;
import com.pridedor.scheme.workload.WorkloadSchemeModel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/**
 * Reads workload schemes from the host's entity store: "TempoWorkloadScheme" (id, name,
 * defaultScheme, sunday .. saturday seconds) and "TempoWorkloadSchemeMember" (schemeId, member
 * user key).
 */
public class WorkloadService {

    private static final String[] DAY_FIELDS = {null, "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private final OfBizDelegator delegator;

    public WorkloadService(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    /**
     * The user's scheme, or the default scheme when the user is null or belongs to none.
     */
    public WorkloadSchemeModel getWorkloadSchemeForUser(User user) {
        if (user != null) {
            List<GenericValue> members = delegator.findByAnd("TempoWorkloadSchemeMember",
                    ImmutableMap.of("member", UserCompatibilityHelper.getKeyForUser(user)));
            if (!members.isEmpty()) {
                return toModel(delegator.findByAnd("TempoWorkloadScheme", ImmutableMap.of("id", members.get(0).getLong("schemeId"))));
            }
        }
        return getDefaultScheme();
    }

    /**
     * The default scheme, or null when none is marked default.
     */
    public WorkloadSchemeModel getDefaultScheme() {
        return toModel(delegator.findByAnd("TempoWorkloadScheme", ImmutableMap.of("defaultScheme", "true")));
    }

    /**
     * The scheme's seconds for the date's week day; on a holiday the holiday's seconds when they
     * are fewer. No scheme requires nothing.
     */
    public long getRequiredSeconds(Date date, WorkloadSchemeModel scheme, SchemeHolidays holidays) {
        if (scheme == null) {
            return 0L;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long required = scheme.getRequiredSeconds(calendar.get(Calendar.DAY_OF_WEEK));
        Long holiday = holidays == null ? null : holidays.getDurationSeconds(date);
        if (holiday != null && holiday < required) {
            required = holiday;
        }
        return required;
    }

    public boolean isDateWorkDate(Date date, WorkloadSchemeModel scheme, SchemeHolidays holidays) {
        return getRequiredSeconds(date, scheme, holidays) > 0;
    }

    private WorkloadSchemeModel toModel(List<GenericValue> schemes) {
        if (schemes.isEmpty()) {
            return null;
        }
        GenericValue scheme = schemes.get(0);
        long[] seconds = new long[DAY_FIELDS.length];
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            Long value = scheme.getLong(DAY_FIELDS[day]);
            seconds[day] = value == null ? 0L : value;
        }
        return new WorkloadSchemeModel(seconds);
    }
}
