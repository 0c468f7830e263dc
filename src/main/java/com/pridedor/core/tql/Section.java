package com.pridedor.core.tql;

import com.pridedor.core.TempoLogDay;

import java.util.List;

/**
 * One section of a GroupResult: the rows sharing one value of a grouping column, nested by the
 * following columns, with their seconds per day of the span.
 */
public class Section {
    private final Object value;
    private final List<Row> rows;
    private final List<Section> sections;
    private final List<TempoLogDay> days;

    Section(Object value, List<Row> rows, List<Section> sections, List<TempoLogDay> days) {
        this.value = value;
        this.rows = rows;
        this.sections = sections;
        this.days = days;
    }

    /**
     * The value of the grouping column; may be null.
     */
    public Object getValue() {
        return value;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Empty at the last grouping column.
     */
    public List<Section> getSections() {
        return sections;
    }

    public List<TempoLogDay> getDays() {
        return days;
    }

    /**
     * The worked seconds of the section's rows.
     */
    public long getTotal() {
        return GroupResult.sum(rows, "worked");
    }
}
