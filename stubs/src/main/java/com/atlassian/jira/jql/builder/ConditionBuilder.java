// Stand-in for the issue tracker host: the condition of one clause under construction.
package com.atlassian.jira.jql.builder;

import java.util.Collection;

public class ConditionBuilder {

    private final String field;
    private final JqlClauseBuilder clauseBuilder;

    ConditionBuilder(String field, JqlClauseBuilder clauseBuilder) {
        this.field = field;
        this.clauseBuilder = clauseBuilder;
    }

    public JqlClauseBuilder inNumbers(Collection<Long> values) {
        return clauseBuilder.add(field, values);
    }
}
