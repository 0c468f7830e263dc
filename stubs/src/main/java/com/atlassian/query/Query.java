// Stand-in for the issue tracker host: a search query, the AND of field clauses.
package com.atlassian.query;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Unlike JIRA's Query, an interface with a where clause and an order-by clause that the search
 * engine runs, this stub class only ANDs its clauses, tests each issue in memory and has no
 * ordering.
 */
public class Query {

    private final List<Clause> clauses;

    public Query(List<Clause> clauses) {
        this.clauses = ImmutableList.copyOf(clauses);
    }

    /**
     * Whether the issue satisfies every clause.
     */
    public boolean matches(Issue issue) {
        for (Clause clause : clauses) {
            if (!clause.matches(issue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return clauses.toString();
    }

    /**
     * "field in (values)", compared without case. Fields: project (key), watcher and assignee
     * (user names), resolution (its name, "Unresolved" when there is none) and issue (id).
     */
    public static class Clause {

        private final String field;
        private final List<String> values = Lists.newArrayList();

        public Clause(String field, Collection<?> values) {
            this.field = field;
            for (Object value : values) {
                this.values.add(String.valueOf(value));
            }
        }

        boolean matches(Issue issue) {
            for (String actual : valuesOf(issue)) {
                for (String value : values) {
                    if (value.equalsIgnoreCase(actual)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private List<String> valuesOf(Issue issue) {
            List<String> actual = Lists.newArrayList();
            if ("project".equals(field)) {
                actual.add(issue.getProjectObject().getKey());
            } else if ("watcher".equals(field)) {
                for (User watcher : issue.getWatchers()) {
                    actual.add(watcher.getName());
                }
            } else if ("assignee".equals(field)) {
                if (issue.getAssignee() != null) {
                    actual.add(issue.getAssignee().getName());
                }
            } else if ("resolution".equals(field)) {
                actual.add(issue.getResolution() == null ? "Unresolved" : issue.getResolution());
            } else if ("issue".equals(field)) {
                actual.add(String.valueOf(issue.getId()));
            } else {
                throw new IllegalArgumentException("Unsupported search field: " + field);
            }
            return actual;
        }

        @Override
        public String toString() {
            return field + " in " + values;
        }
    }
}
