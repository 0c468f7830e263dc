// Stand-in for the issue tracker host: the search service.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public class SearchService {

    /**
     * Runs the query as the searcher.
     */
    public SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException {
        return ComponentAccessor.getOSGiComponentInstanceOfType(SearchProvider.class).search(query, searcher, pager);
    }
}
