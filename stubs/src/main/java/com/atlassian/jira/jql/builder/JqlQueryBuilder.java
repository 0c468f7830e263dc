// Stand-in for the issue tracker host: builds search queries.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Clauses added through where() go into the next buildQuery().
 */
public class JqlQueryBuilder {

    private final List<Query.Clause> clauses = Lists.newArrayList();

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlClauseBuilder where() {
        return new JqlClauseBuilder(clauses);
    }

    public Query buildQuery() {
        return new Query(clauses);
    }
}
