// Stand-in for the issue tracker host: conditions joined by an operator.
package org.ofbiz.core.entity;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class EntityConditionList extends EntityCondition {

    private final List<EntityCondition> conditions;
    private final EntityOperator operator;

    public EntityConditionList(List<? extends EntityCondition> conditions, EntityOperator operator) {
        this.conditions = Lists.newArrayList(conditions);
        this.operator = operator;
    }

    /**
     * Unlike OfBiz's EntityConditionList, which also takes OR, this stub rejects every operator
     * but AND.
     */
    @Override
    public boolean matches(Map<String, Object> row) {
        if (operator != EntityOperator.AND) {
            throw new IllegalArgumentException("Unsupported operator for a condition list: " + operator);
        }
        for (EntityCondition condition : conditions) {
            if (!condition.matches(row)) {
                return false;
            }
        }
        return true;
    }
}
