package com.pridedor.worklog;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.ImmutableMap;
import com.pridedor.core.DaySpan;

import java.sql.Timestamp;

import org.joda.time.LocalDate;
import org.ofbiz.core.entity.GenericValue;

/**
 * Worklog totals read from the host's "Worklog" entity rows.
 */
public class TempoWorklogService {
    private final OfBizDelegator delegator;

    public TempoWorklogService(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    /**
     * The seconds the user logged on the days of the span, on any issue; 0 for a null user.
     */
    public long getTotalForUser(DaySpan span, User user) {
        if (user == null) {
            return 0L;
        }
        LocalDate first = new LocalDate(span.getStart());
        LocalDate last = new LocalDate(span.getEnd());
        long total = 0L;
        for (GenericValue worklog : delegator.findByAnd("Worklog", ImmutableMap.of("author", UserCompatibilityHelper.getKeyForUser(user)))) {
            Timestamp startDate = worklog.getTimestamp("startdate");
            if (startDate != null && !new LocalDate(startDate).isBefore(first) && !new LocalDate(startDate).isAfter(last)) {
                total += worklog.getLong("timeworked");
            }
        }
        return total;
    }
}
