/*
 * Copies only the rows typed "worklog", so plan rows are dropped, and sorts that copy once at
 * construction; getRows returns the same sorted list.
 */
package com.pridedor.core.tql;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The worklog rows of a result ordered by one column: "updated" unless another is given, "ASC" or
 * else "DESC". Rows without a value come first in ascending order.
 */
public class SortedResult {
    private final List<Row> rows = Lists.newArrayList();

    public SortedResult(String column, String order, List<Row> rows, Query query, Map<String, UserResult> userResults) {
        final String field = StringUtils.isBlank(column) ? "updated" : column;
        // Any other order, including null, sorts descending; case is ignored.
        final int direction = "ASC".equalsIgnoreCase(order) ? 1 : -1;
        for (Row row : rows) {
            if ("worklog".equals(row.getValue("type"))) {
                this.rows.add(row);
            }
        }
        Collections.sort(this.rows, new Comparator<Row>() {
            public int compare(Row first, Row second) {
                // Multiplying by -1 reverses each comparison, so in descending order rows without
                // a value come last.
                return direction * compareValues(first.getValue(field), second.getValue(field));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object first, Object second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        // Values of the same Comparable class, such as two Dates, use their natural order. Mixed
        // classes compare as case-insensitive strings, so Long 10 sorts before Integer 9.
        if (first instanceof Comparable && first.getClass() == second.getClass()) {
            return ((Comparable<Object>) first).compareTo(second);
        }
        return first.toString().compareToIgnoreCase(second.toString());
    }

    public List<Row> getRows() {
        return rows;
    }
}
