package com.pridedor.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.pridedor.view.Column;

import java.util.List;
import java.util.Map;

/**
 * The columns of a report or worklogs table, in the order they were added.
 */
public class ReportTable {

    private final List<Column> columns;

    private ReportTable(List<Column> columns) {
        this.columns = columns;
    }

    public List<Column> getGroupColumns() {
        return columns;
    }

    public static class Builder {

        /**
         * The titles of the grouping fields.
         */
        private static final Map<String, String> GROUP_TITLES = ImmutableMap.of(
                "project", "tempo.projects.project",
                "activity", "tempo.report.activities",
                "issue", "tempo.issues.issue",
                "author", "tempo.user");

        private final List<Column> columns = Lists.newArrayList();

        public Builder addColumn(Column column) {
            columns.add(column);
            return this;
        }

        /**
         * A grouping column: "project", "activity", "issue" or "author".
         */
        public Builder addColumn(String field) {
            String title = GROUP_TITLES.get(field);
            return addColumn(new Column(title == null ? field : title, field));
        }

        /**
         * A blank spacer column.
         */
        public Builder addEmptyColumn() {
            return addColumn(new Column("", ""));
        }

        public ReportTable build(int attributeColumnCount) {
            return new ReportTable(Lists.newArrayList(columns));
        }
    }
}
