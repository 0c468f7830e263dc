// Stand-in for the issue tracker host: one row of the entity store.
package org.ofbiz.core.entity;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Map;

/**
 * A copy of one entity row; store() writes it back to its table.
 */
public class GenericValue {

    private final OfBizDelegator delegator;
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(OfBizDelegator delegator, String entityName, Map<String, Object> fields) {
        this.delegator = delegator;
        this.entityName = entityName;
        this.fields = Maps.newLinkedHashMap(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getAllFields() {
        return Maps.newLinkedHashMap(fields);
    }

    public Object get(String field) {
        return fields.get(field);
    }

    public String getString(String field) {
        Object value = fields.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = fields.get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) fields.get(field);
    }

    /**
     * Any field name is accepted here, whereas OfBiz's GenericEntity.set throws an
     * IllegalArgumentException for a name that is not a field of the entity.
     */
    public void set(String field, Object value) {
        fields.put(field, value);
    }

    public void setString(String field, String value) {
        fields.put(field, value);
    }

    public void store() throws GenericEntityException {
        delegator.store(this);
    }

    @Override
    public String toString() {
        return entityName + fields;
    }
}
