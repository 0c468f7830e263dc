// Stand-in for the issue tracker host: a condition on entity rows.
package org.ofbiz.core.entity;

import java.util.Map;

public abstract class EntityCondition {

    /**
     * Whether the row's fields satisfy this condition.
     */
    public abstract boolean matches(Map<String, Object> row);
}
