// Stand-in for the issue tracker host: a field compared with a value.
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * field EQUALS value, field IN a collection, or field LIKE a pattern with the SQL wildcards % and _.
 */
public class EntityExpr extends EntityCondition {

    private final String field;
    private final EntityOperator operator;
    private final Object value;

    public EntityExpr(String field, EntityOperator operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public boolean matches(Map<String, Object> row) {
        Object actual = row.get(field);
        if (operator == EntityOperator.IN) {
            return ((Collection<?>) value).contains(actual);
        }
        if (operator == EntityOperator.LIKE) {
            return actual != null && toRegex(value.toString()).matcher(actual.toString()).matches();
        }
        if (operator == EntityOperator.EQUALS) {
            return value == null ? actual == null : value.equals(actual);
        }
        // OfBiz also defines operators such as NOT_EQUAL and GREATER_THAN; this stub rejects every
        // operator but IN, LIKE and EQUALS.
        throw new IllegalArgumentException("Unsupported operator for a field: " + operator);
    }

    private static Pattern toRegex(String like) {
        StringBuilder regex = new StringBuilder();
        for (String literal : like.split("(?=[%_])|(?<=[%_])")) {
            if (literal.equals("%")) {
                regex.append(".*");
            } else if (literal.equals("_")) {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(literal));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
