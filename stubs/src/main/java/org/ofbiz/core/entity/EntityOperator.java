// Stand-in for the issue tracker host: the operators of entity conditions.
package org.ofbiz.core.entity;

public class EntityOperator {

    public static final EntityOperator EQUALS = new EntityOperator("=");
    public static final EntityOperator IN = new EntityOperator("IN");
    public static final EntityOperator LIKE = new EntityOperator("LIKE");
    public static final EntityOperator AND = new EntityOperator("AND");

    private final String code;

    private EntityOperator(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
