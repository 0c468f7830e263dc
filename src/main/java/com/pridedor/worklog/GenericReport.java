package com.pridedor.worklog;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;
import org.ofbiz.core.entity.GenericValue;

/**
 * Groups worklog entity rows by day or by issue, keeping their order within each group.
 */
public class GenericReport {
    private final List<GenericValue> worklogs;

    public GenericReport(List<GenericValue> worklogs) {
        this.worklogs = worklogs;
    }

    /**
     * Keyed by the local midnight of each row's "startdate"; rows without one are left out.
     */
    public ListMultimap<Date, GenericValue> groupByDate() {
        ListMultimap<Date, GenericValue> worklogsByDate = ArrayListMultimap.create();
        for (GenericValue worklog : worklogs) {
            Timestamp startDate = worklog.getTimestamp("startdate");
            if (startDate != null) {
                worklogsByDate.put(new LocalDate(startDate).toDate(), worklog);
            }
        }
        return worklogsByDate;
    }

    /**
     * Keyed by issue id, keeping only the ids in the filter; a null filter keeps all.
     */
    public ListMultimap<Long, GenericValue> groupByIssue(Set<Long> issueFilter) {
        ListMultimap<Long, GenericValue> worklogsByIssue = ArrayListMultimap.create();
        for (GenericValue worklog : worklogs) {
            Long issueId = worklog.getLong("issue");
            if (issueFilter == null || issueFilter.contains(issueId)) {
                worklogsByIssue.put(issueId, worklog);
            }
        }
        return worklogsByIssue;
    }
}
