// Stand-in for the issue tracker host: a saved filter.
package com.atlassian.jira.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.query.Query;

public class SearchRequest {

    private final Long id;
    private final String name;
    private final User owner;
    private final boolean shared;
    private final Query query;

    public SearchRequest(Long id, String name, User owner, boolean shared, Query query) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.shared = shared;
        this.query = query;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public User getOwner() {
        return owner;
    }

    /**
     * Whether every user may use the filter, not only its owner.
     */
    public boolean isShared() {
        return shared;
    }

    public Query getQuery() {
        return query;
    }
}
