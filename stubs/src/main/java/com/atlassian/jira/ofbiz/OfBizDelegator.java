// Stand-in for the issue tracker host: the in-memory entity store.
package com.atlassian.jira.ofbiz;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

/**
 * Tables of rows keyed by their Long "id". Finds return copies in id order; GenericValue.store()
 * writes a row back. The view "OSUserPropertySetView" joins each OSPropertyEntry row with the
 * value row of the same id as "propertyValue".
 */
public class OfBizDelegator {

    private static final String PROPERTY_VIEW = "OSUserPropertySetView";
    private static final String[] PROPERTY_VALUE_TABLES = {"OSPropertyString", "OSPropertyText", "OSPropertyNumber"};

    private final Map<String, TreeMap<Long, Map<String, Object>>> tables = Maps.newHashMap();
    private final Map<String, Long> nextIds = Maps.newHashMap();

    public List<GenericValue> findByAnd(String entityName, Map fields) {
        return findByCondition(entityName, new FieldsCondition(fields), null);
    }

    public List<GenericValue> findByAnd(String entityName, List<EntityCondition> expressions) {
        return findByCondition(entityName, new EntityConditionList(expressions, EntityOperator.AND), null);
    }

    /**
     * The matching rows sorted ascending by the orderBy fields.
     */
    public List<GenericValue> findByAnd(String entityName, Map fields, List<String> orderBy) {
        return findByCondition(entityName, new FieldsCondition(fields), orderBy);
    }

    /**
     * The row whose fields equal the given key fields; null when absent.
     */
    public GenericValue findByPrimaryKey(String entityName, Map fields) {
        List<GenericValue> rows = findByAnd(entityName, fields);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition whereCondition) {
        return new OfBizListIterator(findByCondition(entityName, whereCondition, null));
    }

    /**
     * The matching rows, reduced to fieldsToSelect when given, sorted by orderBy or else by the
     * selected fields. The having condition and the options are not supported and must be null.
     */
    public OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition whereCondition, EntityCondition havingCondition,
                                                         Collection<String> fieldsToSelect, List<String> orderBy, Object findOptions) {
        // JIRA's delegator accepts a having condition and EntityFindOptions; this stub throws for
        // either instead of applying them.
        if (havingCondition != null || findOptions != null) {
            throw new UnsupportedOperationException("having conditions and find options are not supported");
        }
        // Without orderBy the stub still sorts, by the selected fields in their given order, while
        // the real delegator adds no ORDER BY and so promises no order.
        List<String> sortFields = orderBy != null ? orderBy : (fieldsToSelect != null ? Lists.newArrayList(fieldsToSelect) : null);
        List<GenericValue> rows = findByCondition(entityName, whereCondition, sortFields);
        if (fieldsToSelect != null) {
            List<GenericValue> selected = Lists.newArrayList();
            for (GenericValue row : rows) {
                Map<String, Object> fields = Maps.newLinkedHashMap();
                for (String field : fieldsToSelect) {
                    fields.put(field, row.get(field));
                }
                selected.add(new GenericValue(this, entityName, fields));
            }
            rows = selected;
        }
        return new OfBizListIterator(rows);
    }

    public synchronized int removeAll(List<GenericValue> values) {
        int removed = 0;
        for (GenericValue value : values) {
            removed += removeValue(value);
        }
        return removed;
    }

    public synchronized int removeValue(GenericValue value) {
        return table(value.getEntityName()).remove(value.getLong("id")) != null ? 1 : 0;
    }

    /**
     * Creates a row; a missing "id" is generated from the entity's sequence (from 10000, above
     * every id in the table, never handed out twice).
     */
    public synchronized GenericValue createValue(String entityName, Map<String, Object> fields) {
        GenericValue value = new GenericValue(this, entityName, fields);
        if (value.get("id") == null) {
            TreeMap<Long, Map<String, Object>> table = table(entityName);
            long id = Math.max(nextIds.getOrDefault(entityName, 10000L), table.isEmpty() ? 0L : table.lastKey() + 1);
            nextIds.put(entityName, id + 1);
            value.set("id", id);
        }
        store(value);
        return value;
    }

    /**
     * Writes the row back to its table under its id.
     */
    public synchronized void store(GenericValue value) {
        table(value.getEntityName()).put(value.getLong("id"), value.getAllFields());
    }

    private synchronized List<GenericValue> findByCondition(String entityName, EntityCondition condition, List<String> orderBy) {
        List<GenericValue> result = Lists.newArrayList();
        // Unsorted finds come back in ascending id order because each table is a TreeMap keyed by
        // id; a database query without ORDER BY gives no such guarantee.
        for (Map<String, Object> row : rows(entityName)) {
            if (condition.matches(row)) {
                result.add(new GenericValue(this, entityName, row));
            }
        }
        if (orderBy != null) {
            Comparator<GenericValue> order = null;
            for (final String field : orderBy) {
                Comparator<GenericValue> byField = Comparator.comparing(value -> (Comparable) value.get(field), Comparator.nullsFirst(Comparator.naturalOrder()));
                order = order == null ? byField : order.thenComparing(byField);
            }
            result.sort(order);
        }
        return result;
    }

    private Collection<Map<String, Object>> rows(String entityName) {
        if (!PROPERTY_VIEW.equals(entityName)) {
            return table(entityName).values();
        }
        List<Map<String, Object>> view = Lists.newArrayList();
        for (Map.Entry<Long, Map<String, Object>> entry : table("OSPropertyEntry").entrySet()) {
            Map<String, Object> row = Maps.newLinkedHashMap(entry.getValue());
            for (String valueTable : PROPERTY_VALUE_TABLES) {
                Map<String, Object> value = table(valueTable).get(entry.getKey());
                if (value != null) {
                    row.put("propertyValue", value.get("value"));
                }
            }
            view.add(row);
        }
        return view;
    }

    private TreeMap<Long, Map<String, Object>> table(String entityName) {
        TreeMap<Long, Map<String, Object>> table = tables.get(entityName);
        if (table == null) {
            table = new TreeMap<Long, Map<String, Object>>();
            tables.put(entityName, table);
        }
        return table;
    }

    /**
     * Each field equals its value (Object.equals).
     */
    private static class FieldsCondition extends EntityCondition {

        private final Map<?, ?> fields;

        FieldsCondition(Map<?, ?> fields) {
            this.fields = fields;
        }

        @Override
        public boolean matches(Map<String, Object> row) {
            for (Map.Entry<?, ?> field : fields.entrySet()) {
                Object actual = row.get(field.getKey());
                if (field.getValue() == null ? actual != null : !field.getValue().equals(actual)) {
                    return false;
                }
            }
            return true;
        }
    }
}
