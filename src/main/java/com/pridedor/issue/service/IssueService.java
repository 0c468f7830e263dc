/*
 * Declares the issue look-ups the plug-in uses: single issues by key, id lists or saved filters,
 * yes-or-no checks on an issue's state, user-specific issue lists and sets, and a few field and
 * time helpers. It holds no state of its own. Ordering, limits and handling of null or unknown
 * keys depend on the implementation.
 */
package com.pridedor.issue.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The plug-in's issue look-ups, implemented by IssueServiceImpl.
 */
public interface IssueService {

    Issue getIssue(String issueKey);

    boolean isEditable(Issue issue);

    String getIssueSummary(String issueKey);

    boolean isIssueValid(String issueKey);

    boolean isIssueParent(String issueKey);

    boolean isIssueInternal(String issueKey);

    List<Issue> getInternalIssues(User viewUser);

    List<Issue> getWatchedIssues(User viewUser, User currentUser);

    List<Issue> getAssignedIssues(User viewUser, User currentUser);

    /**
     * The filter overloads take either a search request or a filter id, with an optional result
     * cap and, in one form, typed text to narrow the filter's issues.
     */
    List<Issue> getIssuesByFilter(SearchRequest srq, int max);

    List<Issue> getIssuesByFilter(long filter);

    List<Issue> getIssuesByFilter(long filter, int max);

    List<Issue> getIssuesByFilter(long filter, String queryString, int max);

    List<Issue> getIssues(Collection<Long> issueIds);

    Set<Issue> getIssuePickerIssues(String queryString);

    Set<Issue> getIssuesForUser(User currentUser, User viewUser, boolean showWatched, boolean showAssigned, boolean showInternal, long filter);

    String getCustomFieldValue(String customFieldName, Issue issue);

    String issueTimeToHourString(Long time);

    String getIssueReporter(String issueKey);

    boolean doHoursGoToAccountingSystem(Issue issue);

    boolean doHoursGoToAccountingSystem(Issue issue, boolean ignoreAccount);

    void setOriginalEstimate(User user, Issue issue, Long originalEstimate);
}
