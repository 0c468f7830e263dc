/*
 * Fetches rows by user and issue id through find, then filters them in memory. Each worklog is
 * checked by its start date and each time plan by its start and end against the span. Both are
 * checked against the issue criteria, sharing one per-search cache of issue results. Time plans
 * must also pass the query's filter. A runtime failure anywhere marks the query as erroneous and
 * returns a Result with both lists empty instead of throwing.
 */
package com.pridedor.core.tql.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.core.DaySpan;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.planning.TimePlanDao;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

/**
 * Runs a Query over the host's entity store: the "Worklog" rows of the query's user or team and
 * issues, inside its span and on issues of its project, versions or component, plus the matching
 * "TempoTimePlan" rows when planning is on.
 */
public class TqlSearchService {
    private static final Logger log = Logger.getLogger(TqlSearchService.class);

    private final OfBizDelegator delegator;

    public TqlSearchService(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    public Result search(User user, Query query) {
        log.debug("Worklog search for " + (user == null ? null : user.getName()));
        List<GenericValue> worklogs = Lists.newArrayList();
        List<TimePlanDao> timePlans = Lists.newArrayList();
        // Holds each issue id's match result for this search only, so an issue with many worklogs
        // and plans is loaded and checked once; a null id is cached too, as a miss.
        Map<Long, Boolean> issueMatches = Maps.newHashMap();
        try {
            // getAuthors gives null for no author limit, and an empty list for a team without
            // authors, which find turns into no rows at all.
            for (GenericValue worklog : find("Worklog", query, "author", getAuthors(query))) {
                Date startDate = worklog.getTimestamp("startdate");
                // A worklog is a single day, so its start date is passed as both ends of the
                // range; a worklog without a start date is dropped whenever a span is set.
                if (isInSpan(query.getSpan(), startDate, startDate) && isIssueMatch(query, worklog.getLong("issue"), issueMatches)) {
                    worklogs.add(worklog);
                }
            }
            // Plans are read only when the query has a context with planning enabled; otherwise
            // the Result gets an empty plan list.
            if (query.getContext() != null && query.getContext().isPlanningEnabled()) {
                // Plans are limited by user keys in the collaborator field, while worklogs are
                // limited by the values getAuthors returns in the author field.
                for (GenericValue row : find(TimePlanDao.ENTITY, query, "collaborator", getUserKeys(query))) {
                    TimePlanDao plan = new TimePlanDao(row);
                    // A plan is kept when its days overlap the span at all, it passes the issue
                    // checks, and the query's filter accepts it when one is set.
                    if (isInSpan(query.getSpan(), plan.getStart(), plan.getEnd()) && isIssueMatch(query, plan.getIssueId(), issueMatches)
                            && (query.getFilter() == null || query.getFilter().apply(plan))) {
                        timePlans.add(plan);
                    }
                }
            }
        } catch (RuntimeException e) {
            log.error("Worklog search failed", e);
            // Clearing both lists keeps partial rows out of the Result, so the caller sees the
            // failure only through the query's error flag.
            query.setQueryError(true);
            worklogs.clear();
            timePlans.clear();
        }
        return new Result(query, timePlans, worklogs);
    }

    /**
     * The worklog authors the query is limited to, or null for any author.
     */
    private Collection<String> getAuthors(Query query) {
        // A single-user query takes precedence over any team members.
        if (query.getUser() != null) {
            return Collections.singletonList(query.getWorklogAuthor());
        }
        return query.getTeamMembers() == null ? null : query.getTeamMemberAuthors();
    }

    /**
     * The planned users' keys the query is limited to, or null for any user.
     */
    private Collection<String> getUserKeys(Query query) {
        if (query.getUser() != null) {
            return Collections.singletonList(UserCompatibilityHelper.getKeyForUser(query.getUser()));
        }
        return query.getTeamMembers() == null ? null : query.getTeamMemberUserKeys();
    }

    /**
     * The entity's rows of the given users and of the query's issues. The issue ids go into the
     * condition in slices of at most Query.MAX_QUERY_SIZE.
     */
    private List<GenericValue> find(String entity, Query query, String userField, Collection<String> users) {
        List<GenericValue> rows = Lists.newArrayList();
        List<EntityCondition> conditions = Lists.newArrayList();
        // A non-null but empty user list can match nothing, so no lookup is sent; null leaves the
        // user field unconstrained.
        if (users != null) {
            if (users.isEmpty()) {
                return rows;
            }
            conditions.add(new EntityExpr(userField, EntityOperator.IN, Lists.newArrayList(users)));
        }
        // Without an issue filter one call returns every row that meets the user condition, or the
        // entity with an empty condition list when there is no user limit.
        if (query.getIssueFilter() == null) {
            return delegator.findByAnd(entity, conditions);
        }
        // Splitting keeps each IN list within Query.MAX_QUERY_SIZE: if the limit were 1000, 2500
        // ids would give three calls of 1000, 1000 and 500 ids, with their rows concatenated. An
        // empty issue filter gives no slices and so no rows.
        for (List<Long> issueIds : Lists.partition(Lists.newArrayList(query.getIssueFilter()), Query.MAX_QUERY_SIZE)) {
            // Each slice copies the shared user condition, so one slice's issue condition never
            // carries over into the next.
            List<EntityCondition> sliceConditions = Lists.newArrayList(conditions);
            sliceConditions.add(new EntityExpr("issue", EntityOperator.IN, issueIds));
            rows.addAll(delegator.findByAnd(entity, sliceConditions));
        }
        return rows;
    }

    /**
     * Whether the days from start to end meet the span; any dates do without a span.
     */
    private boolean isInSpan(DaySpan span, Date start, Date end) {
        if (span == null) {
            return true;
        }
        if (start == null || end == null) {
            return false;
        }
        // Compares whole days in the default zone, ignoring time of day: the range meets the span
        // when it starts no later than the span's last day and ends no earlier than its first. For
        // example, days 3 to 9 meet a span of days 8 to 14, but days 3 to 7 do not.
        return !new LocalDate(start).isAfter(new LocalDate(span.getEnd())) && !new LocalDate(end).isBefore(new LocalDate(span.getStart()));
    }

    private boolean isIssueMatch(Query query, Long issueId, Map<Long, Boolean> issueMatches) {
        // With no project, version, versions or component set, every issue matches, even a null or
        // unknown id, and no issue is loaded.
        if (query.getProject() == null && query.getVersion() == null && query.getVersions() == null && query.getComponent() == null) {
            return true;
        }
        Boolean match = issueMatches.get(issueId);
        if (match == null) {
            // An id that resolves to no issue counts as no match.
            Issue issue = issueId == null ? null : query.getFactory().getIssueManager().getIssueObject(issueId);
            match = issue != null && isIssueMatch(query, issue);
            issueMatches.put(issueId, match);
        }
        return match;
    }

    /**
     * Every criterion that is set must hold; version and versions are checked separately, so when
     * both are set the issue needs a fix version equal to the single version and one from the
     * list.
     */
    private boolean isIssueMatch(Query query, Issue issue) {
        if (query.getProject() != null && !query.getProject().getId().equals(issue.getProjectObject().getId())) {
            return false;
        }
        if (query.getVersion() != null && !hasFixVersion(issue, Collections.singletonList(query.getVersion()))) {
            return false;
        }
        if (query.getVersions() != null && !hasFixVersion(issue, query.getVersions())) {
            return false;
        }
        if (query.getComponent() != null && !hasComponent(issue, query.getComponent())) {
            return false;
        }
        return true;
    }

    /**
     * Matches by id, true when any fix version equals any given version; an issue without fix
     * versions or an empty collection never matches.
     */
    private boolean hasFixVersion(Issue issue, Collection<Version> versions) {
        for (Version fixVersion : issue.getFixVersions()) {
            for (Version version : versions) {
                if (version.getId().equals(fixVersion.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by component id against each of the issue's components.
     */
    private boolean hasComponent(Issue issue, ProjectComponent component) {
        for (ProjectComponent issueComponent : issue.getComponentObjects()) {
            if (component.getId().equals(issueComponent.getId())) {
                return true;
            }
        }
        return false;
    }
}
