package com.pridedor.core.tql;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

/**
 * One report row: the values of a worklog, a time plan or an extra issue, by key.
 */
public class Row {
    private final Map<String, Object> values = Maps.newHashMap();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Null for a key that was never set.
     */
    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }
}
