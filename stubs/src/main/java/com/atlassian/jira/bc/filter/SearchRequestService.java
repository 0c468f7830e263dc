// Stand-in for the issue tracker host: saved filters.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.google.common.collect.Maps;

import java.util.Map;

public class SearchRequestService {

    private final Map<Long, SearchRequest> filters = Maps.newConcurrentMap();

    /**
     * The filter with that id when the context's user owns it or it is shared; otherwise null,
     * with an error in the context.
     */
    public SearchRequest getFilter(JiraServiceContext ctx, Long filterId) {
        SearchRequest filter = filters.get(filterId);
        if (filter != null && (filter.isShared() || filter.getOwner().equals(ctx.getLoggedInUser()))) {
            return filter;
        }
        ctx.getErrorCollection().addErrorMessage("No filter " + filterId + " is available to you.");
        return null;
    }

    public void addFilter(SearchRequest filter) {
        filters.put(filter.getId(), filter);
    }
}
