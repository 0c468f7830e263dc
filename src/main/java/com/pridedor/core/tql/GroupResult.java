package com.pridedor.core.tql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.core.Day;
import com.pridedor.core.DaySpan;
import com.pridedor.core.TempoLogDay;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * Rows grouped by one or more columns: one section per distinct value of the first column, in the
 * order the values first appear (dates in date order), each nested by the following columns.
 * Under "issue", closed issues (when the query groups them) and issues the user may not see (when
 * the query groups those) each fall into one section, valued CLOSED or NO_ACCESS, that is not
 * split further.
 */
public class GroupResult {
    public static final String CLOSED = "closed";
    public static final String NO_ACCESS = "noaccess";

    private final Query query;
    private final Map<String, UserResult> userResults;
    private final List<Row> rows;
    private final List<Section> sections;
    private final List<TempoLogDay> days;
    private long required;
    private long requiredToday;

    /**
     * span may be null; then no section has days.
     */
    public GroupResult(DaySpan span, Query query, Map<String, UserResult> userResults, List<Row> rows, String... columns) {
        this.query = query;
        this.userResults = userResults;
        this.rows = rows;
        this.sections = group(span, rows, columns, 0);
        this.days = getDays(span, rows);
    }

    private List<Section> group(DaySpan span, List<Row> rows, String[] columns, int level) {
        List<Section> sections = Lists.newArrayList();
        if (level >= columns.length) {
            return sections;
        }
        String column = columns[level];
        Map<Object, List<Row>> groups = "date".equals(column) ? new TreeMap<Object, List<Row>>() : Maps.<Object, List<Row>>newLinkedHashMap();
        for (Row row : rows) {
            Object value = getGroupValue(row, column);
            List<Row> groupRows = groups.get(value);
            if (groupRows == null) {
                groupRows = Lists.newArrayList();
                groups.put(value, groupRows);
            }
            groupRows.add(row);
        }
        // Users without rows (a team's members) get an empty section when the query includes them.
        if (level == 0 && "user".equals(column) && query.isIncludeEmptyUsers()) {
            for (UserResult user : getUserResults()) {
                if (!groups.containsKey(user)) {
                    groups.put(user, Lists.<Row>newArrayList());
                }
            }
        }
        for (Map.Entry<Object, List<Row>> group : groups.entrySet()) {
            boolean collapsed = "issue".equals(column) && (CLOSED.equals(group.getKey()) || NO_ACCESS.equals(group.getKey()));
            List<Section> subSections = collapsed ? Collections.<Section>emptyList() : group(span, group.getValue(), columns, level + 1);
            sections.add(new Section(group.getKey(), group.getValue(), subSections, getDays(span, group.getValue())));
        }
        return sections;
    }

    private Object getGroupValue(Row row, String column) {
        if ("date".equals(column)) {
            Date date = row.getDate("date");
            return date == null ? null : new LocalDate(date).toDate();
        }
        if ("issue".equals(column)) {
            if (query.isGroupClosed() && Boolean.TRUE.equals(row.getValue("closed"))) {
                return CLOSED;
            }
            if (query.isGroupNoAccess() && Boolean.FALSE.equals(row.getValue("permission"))) {
                return NO_ACCESS;
            }
        }
        return row.getValue(column);
    }

    /**
     * One entry per day of the span with the worked seconds of the rows on that day, linked both
     * ways.
     */
    private List<TempoLogDay> getDays(DaySpan span, List<Row> rows) {
        List<TempoLogDay> days = Lists.newArrayList();
        if (span == null) {
            return days;
        }
        Map<Date, Long> secondsByDate = Maps.newHashMap();
        for (Row row : rows) {
            Date date = row.getDate("date");
            Long worked = (Long) row.getValue("worked");
            if (date != null && worked != null) {
                Date day = new LocalDate(date).toDate();
                Long seconds = secondsByDate.get(day);
                secondsByDate.put(day, seconds == null ? worked : seconds + worked);
            }
        }
        for (Day day : span.getDays()) {
            Long seconds = secondsByDate.get(day.getDate());
            days.add(seconds != null && seconds > 0L ? new TempoLogDay(day, seconds) : new TempoLogDay(day));
        }
        query.getFactory().getViewHelper().linkDays(days);
        return days;
    }

    static long sum(List<Row> rows, String column) {
        long sum = 0L;
        for (Row row : rows) {
            Number value = (Number) row.getValue(column);
            if (value != null) {
                sum += value.longValue();
            }
        }
        return sum;
    }

    public List<Section> getSections() {
        return sections;
    }

    public List<TempoLogDay> getDays() {
        return days;
    }

    /**
     * The worked seconds of all grouped rows.
     */
    public long getTotal() {
        return sum(rows, "worked");
    }

    /**
     * The users with rows here, or every user of the result when the query includes empty users;
     * sorted.
     */
    public List<UserResult> getUserResults() {
        List<UserResult> result = Lists.newArrayList();
        if (query.isIncludeEmptyUsers()) {
            result.addAll(userResults.values());
        } else {
            Set<String> authors = Sets.newHashSet();
            for (Row row : rows) {
                String author = row.getString("author");
                if (author != null && authors.add(author) && userResults.get(author) != null) {
                    result.add(userResults.get(author));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    public UserResult getUserResult(String userKey) {
        return userResults.get(userKey);
    }

    public long getRequired() {
        return required;
    }

    public void setRequired(long required) {
        this.required = required;
    }

    public void setRequiredToday(long requiredToday) {
        this.requiredToday = requiredToday;
    }
}
