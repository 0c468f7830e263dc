package com.pridedor.view;

/**
 * A report table column. The title is an i18n key or a literal name; field is the row key whose
 * value the column shows and the sort field of the worklogs view.
 */
public class Column {

    private final String title;
    private final String field;
    private final String align;
    private final boolean sortable;
    private boolean active;
    private String order;

    public Column(String title, String field) {
        this(title, field, "left", false);
    }

    public Column(String title, String field, String cssClass) {
        this(title, field, "left", false);
    }

    public Column(String title, String field, boolean sortable) {
        this(title, field, "left", sortable);
    }

    public Column(String title, String field, String align, boolean sortable) {
        this.title = title;
        this.field = field;
        this.align = align;
        this.sortable = sortable;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    public String getAlign() {
        return align;
    }

    public boolean isSortable() {
        return sortable;
    }

    /**
     * True for the column the worklogs are sorted by.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * "ASC" or "DESC" on the active column, else null.
     */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
