// Stand-in for the issue tracker host: adds clauses to a query; clauses are joined by AND.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class JqlClauseBuilder {

    private final List<Query.Clause> clauses;

    JqlClauseBuilder(List<Query.Clause> clauses) {
        this.clauses = clauses;
    }

    public JqlClauseBuilder watcherUser(String userName) {
        return add("watcher", ImmutableList.of(userName));
    }

    public JqlClauseBuilder assigneeUser(String userName) {
        return add("assignee", ImmutableList.of(userName));
    }

    public JqlClauseBuilder unresolved() {
        return add("resolution", ImmutableList.of("Unresolved"));
    }

    /**
     * Records nothing and returns the builder; Jira's and() sets how the next clause is joined.
     */
    public JqlClauseBuilder and() {
        return this;
    }

    public ConditionBuilder issue() {
        return new ConditionBuilder("issue", this);
    }

    JqlClauseBuilder add(String field, Collection<?> values) {
        clauses.add(new Query.Clause(field, values));
        return this;
    }
}
