// Stand-in for the issue tracker host: runs queries over the issues.
package com.atlassian.jira.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.memory.MemoryIndex;

/**
 * Finds the issues the searcher may browse (permission 10) that match the query, in id order,
 * paged by the pager filter.
 */
public class SearchProvider {

    private static final int BROWSE = 10;

    public SearchResults search(Query query, User searcher, PagerFilter pager) throws SearchException {
        return search(query, searcher, pager, null);
    }

    /**
     * As search(query, searcher, pager), keeping only the issues whose key, summary and
     * description (lower-cased, analysed by the standard analyzer) also match the Lucene query.
     */
    public SearchResults search(Query query, User searcher, PagerFilter pager, org.apache.lucene.search.Query andQuery) throws SearchException {
        PermissionManager permissionManager = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionManager.class);
        List<Issue> found = Lists.newArrayList();
        try (StandardAnalyzer analyzer = new StandardAnalyzer()) {
            for (Issue issue : ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class).getIssueObjects()) {
                if (permissionManager.hasPermission(BROWSE, issue, searcher) && query.matches(issue)
                        && (andQuery == null || matchesText(issue, andQuery, analyzer))) {
                    found.add(issue);
                }
            }
        } catch (RuntimeException e) {
            throw new SearchException("Search failed: " + query, e);
        }
        int from = Math.min(pager.getStart(), found.size());
        int to = pager.getMax() > 0 ? Math.min(from + pager.getMax(), found.size()) : found.size();
        return new SearchResults(Lists.newArrayList(found.subList(from, to)));
    }

    private static boolean matchesText(Issue issue, org.apache.lucene.search.Query textQuery, StandardAnalyzer analyzer) {
        MemoryIndex index = new MemoryIndex();
        index.addField("key", issue.getKey().toLowerCase(), analyzer);
        index.addField("summary", lower(issue.getSummary()), analyzer);
        index.addField("description", lower(issue.getDescription()), analyzer);
        return index.search(textQuery) > 0.0f;
    }

    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase();
    }
}
