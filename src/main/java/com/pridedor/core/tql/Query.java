/*
 * Collects the criteria for one report query through chained calls that each set a field and
 * return the same Query, so a caller can build it in one expression and then pass it to Result.
 * The issue, version, component, project and predicate restrictions also raise the filterQuery
 * flag, which tells consumers that the query is restricted. whereTeam is the only builder that
 * does work at call time: it loads the team's members through the service factory. The author
 * helpers turn users into the strings that worklog queries and Result's per-user map expect.
 */
package com.pridedor.core.tql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.TempoServiceFactory;
import com.pridedor.account.Account;
import com.pridedor.core.DaySpan;
import com.pridedor.core.Period;
import com.pridedor.core.view.api.IsJira6;
import com.pridedor.planning.TimePlanDao;
import com.pridedor.team.api.Team;
import com.pridedor.view.Context;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Query class bundles information about date-span, team, user etc
 */
public class Query {
    private final Logger log = Logger.getLogger(getClass());

    /**
     * The context is kept for later reads such as the period, and the factory is taken from it
     * once in the constructor.
     */
    private Context context;
    private TempoServiceFactory factory;

    private DaySpan span;
    /**
     * Defaults to the moment the Query is created. Result compares each day of the span against
     * this value to sum the required time up to now.
     */
    private Date today = new Date();
    private User user;
    /**
     * It can only be switched on. Calling useExternalHours(false) does not clear an earlier true.
     */
    private boolean useExternalHours = false;
    private boolean filterInvalid;
    private boolean groupClosed;
    private boolean highlightMissing;
    private Set<Long> issueFilter;
    private Set<String> expenditureFilter;
    private Version version;
    private ProjectComponent component;
    private Project project;
    private Team team;
    private List<User> teamMembers;
    private Set<Issue> extraIssues;
    /**
     * This is the only flag that starts as true. Every other boolean starts as false until a
     * builder sets it.
     */
    private boolean groupNoAccess = true;
    private List<Version> versions;
    private Long issue;
    /**
     * Raised by whereIssues(Set), whereIssue, whereVersion(Version), whereComponent, whereProject
     * and both filterQuery methods.
     */
    private boolean filterQuery;
    private Predicate<TimePlanDao> filter;
    private boolean queryError;
    private boolean calculateProgress;
    private boolean calculateTimesheetWorkflow;
    private boolean includeEmptyUsers;

    public static final int MAX_QUERY_SIZE = 999;
    public static final int MAX_ISSUES_IN_FILTER = 500;

    public Query(Context context) {
        this.context = context;
        this.factory = context.getFactory();
    }

    public Query whereDays(DaySpan span) {
        this.span = span;
        return this;
    }

    public Query whereDays(Period period) {
        this.span = period.getSpan();
        return this;
    }

    public Query whereTeam(Team team) {
        this.team = team;
        // Members are fetched right away, so getTeamMembers stays null until this has been called.
        // Result checks that the list is non-empty before it asks for member keys.
        teamMembers = factory.getTeamService().getTeamMembers(team);
        return this;
    }

    public List<User> getTeamMembers() {
        return teamMembers;
    }

    public Team getTeam() {
        return team;
    }

    public Query whereUser(User user) {
        this.user = user;
        return this;
    }

    public User getUser() {
        return user;
    }

    public Query useExternalHours(boolean useExternalHours) {
        // Passing false does nothing at all, which keeps any earlier true in place.
        if (useExternalHours) {
            useExternalHours();
        }
        return this;
    }

    public Query useExternalHours() {
        this.useExternalHours = true;
        return this;
    }

    public Query groupClosed(boolean groupClosed) {
        this.groupClosed = groupClosed;
        return this;
    }

    public Query groupNoAccess(boolean groupNoAccess) {
        this.groupNoAccess = groupNoAccess;
        return this;
    }

    public Query highlightMissing(boolean highlightMissing) {
        this.highlightMissing = highlightMissing;
        return this;
    }

    public Query calculateProgress(boolean calculateProgress) {
        this.calculateProgress = calculateProgress;
        return this;
    }

    public Query calculateTimesheetWorkflow(boolean calculateTimesheetWorkflow) {
        this.calculateTimesheetWorkflow = calculateTimesheetWorkflow;
        return this;
    }

    public Query includeEmptyUsers(boolean includeEmptyUsers) {
        this.includeEmptyUsers = includeEmptyUsers;
        return this;
    }

    public Query withToday(Date date) {
        this.today = date;
        return this;
    }

    boolean isHighlightMissing() {
        return highlightMissing;
    }

    public boolean isUseExternalHours() {
        return useExternalHours;
    }

    public boolean isFilterInvalid() {
        return filterInvalid;
    }

    public boolean isGroupClosed() {
        return groupClosed;
    }

    public boolean isGroupNoAccess() {
        return groupNoAccess;
    }

    public Date getToday() {
        return today;
    }

    public Query filterByInvalid() {
        this.filterInvalid = true;
        return this;
    }

    /**
     * Stores the caller's set itself and replaces any earlier issue filter.
     */
    public Query whereIssues(Set<Long> issueFilter) {
        this.filterQuery = true;
        this.issueFilter = issueFilter;
        return this;
    }

    public Query whereVersion(Version version) {
        this.filterQuery = true;
        this.version = version;
        return this;
    }

    public Query whereComponent(ProjectComponent component) {
        this.filterQuery = true;
        this.component = component;
        return this;
    }

    public Query whereProject(Project project) {
        this.filterQuery = true;
        this.project = project;
        return this;
    }

    public Query whereAccounts(Collection<Account> expenditureFilter) {
        // Always builds a new set, so an empty collection gives an empty filter rather than null.
        // Null accounts are skipped, and the collection itself must not be null.
        this.expenditureFilter = Sets.newHashSet();
        for (Account account : expenditureFilter) {
            if (account != null) {
                this.expenditureFilter.add(account.getKey());
            }
        }
        return this;
    }

    public Query withExtraIssues(Set<Issue> extraIssues) {
        this.extraIssues = extraIssues;
        return this;
    }

    public Set<Issue> getExtraIssues() {
        return extraIssues;
    }

    public Query whereVersion(Collection<Version> versions) {
        // Copies the collection into a new list. A List argument picks the List overload below,
        // which keeps the caller's list instead.
        this.versions = Lists.newArrayList(versions);
        return this;
    }

    public Query whereVersion(List<Version> versions) {
        // Unlike whereVersion(Version), neither version-list overload changes filterQuery.
        this.versions = versions;
        return this;
    }

    public Query whereIssue(Long issueId) {
        // Replaces any earlier issue filter with a one-element set and also records the id for
        // getIssue.
        this.issueFilter = Sets.newHashSet(issueId);
        this.filterQuery = true;
        this.issue = issueId;
        return this;
    }
    public Query whereIssue(Issue issue) {
        // A null issue leaves the query unchanged instead of failing on getId.
        if (issue == null) {
            return this;
        }
        return whereIssue(issue.getId());
    }

    public Query filterQuery(Predicate<TimePlanDao> filter) {
        this.filterQuery = true;
        // The predicate is stored for code that filters time plans. Without it, getFilter returns
        // null even when filterQuery is true.
        this.filter = filter;
        return this;
    }

    public Query filterQuery() {
        // Raises the flag without a predicate, so getFilter stays whatever was set before.
        this.filterQuery = true;
        return this;
    }

    public boolean isFilterQuery() {
        return filterQuery;
    }

    public Predicate<TimePlanDao> getFilter() {
        return filter;
    }

    public Context getContext() {
        return context;
    }

    public TempoServiceFactory getFactory() {
        return factory;
    }

    public DaySpan getSpan() {
        return span;
    }

    public Set<Long> getIssueFilter() {
        return issueFilter;
    }

    public Set<String> getExpenditureFilter() {
        return expenditureFilter;
    }

    public Version getVersion() {
        return version;
    }

    public ProjectComponent getComponent() {
        return component;
    }

    public Project getProject() {
        return project;
    }

    public List<Version> getVersions() {
        return versions;
    }

    public Long getIssue() {
        return issue;
    }

    public Query whereIssues(List<Issue> issues) {
        // Replaces any earlier filter with the ids of the given issues. Unlike whereIssues(Set),
        // it does not set filterQuery.
        issueFilter = Sets.newHashSetWithExpectedSize(issues.size());
        for (Issue issue : issues) {
            issueFilter.add(issue.getId());
        }
        return this;
    }

    public boolean isQueryError() {
        return queryError;
    }

    /**
     * The flag can still be changed after the query has been handed to Result, because
     * Result.isQueryError reads it live.
     */
    public void setQueryError(boolean queryError) {
        this.queryError = queryError;
    }

    public boolean isCalculateProgress() {
        return calculateProgress;
    }

    public boolean isCalculateTimesheetWorkflow() {
        return calculateTimesheetWorkflow;
    }

    public boolean isIncludeEmptyUsers() {
        return includeEmptyUsers;
    }

    public Collection<String> getTeamMemberUserKeys() {
        // Collections2.transform returns a lazy view that re-applies the function on each
        // iteration. It needs whereTeam to have been called, since a null member list is rejected.
        return Collections2.transform(getTeamMembers(), USER_TO_USERKEY);
    }

    public Collection<String> getTeamMemberAuthors() {
        return Collections2.transform(getTeamMembers(), USER_TO_AUTHOR);
    }

    /**
     * Maps a user to its user key
     */
    protected final Function<User,String> USER_TO_USERKEY = new Function<User, String>() {
        // Always yields the user key, whatever the platform version, unlike USER_TO_AUTHOR.
        public String apply(User user) {
            return UserCompatibilityHelper.getKeyForUser(user);
        }
    };

    /**
     * Gives the appropriate author field for the worklog queries
     * @see #getWorklogAuthor(User)
     */
    protected final Function<User,String> USER_TO_AUTHOR = new Function<User, String>() {
        public String apply(User user) {
            // Delegates so that it follows the same version switch as the single-user form.
            return getWorklogAuthor(user);
        }
    };

    /**
     * Gives the appropriate author field for the worklog queries
     * @see #getWorklogAuthor(User)
     */
    public String getWorklogAuthor() {
        // Uses the user given to whereUser. With no user set, the null check below yields an empty
        // string.
        return getWorklogAuthor(getUser());
    }

    /**
     * Gives the appropriate author field for the worklog queries
     * For Jira 6 the authors are userkeys and for Jira 5 the authors are usernames
     * @see IsJira6
     */
    public String getWorklogAuthor(User user) {
        // An empty string is returned instead of an exception, so callers must treat "" as no
        // author.
        if (user == null) {
            return "";
        }
        if (IsJira6.isThisJira6()) {
            return UserCompatibilityHelper.getKeyForUser(user);
        } else {
            return user.getName();
        }
    }

    /**
     * Get the correct author field for the worklog queries.
     * @see #USER_TO_USERKEY
     */
    public String getCompatibleAuthor(String author) {
        // Treats the stored author as a key and resolves it to a user and back to a key. If no
        // user is found, the input is returned unchanged. Result uses this to make each worklog
        // author match its per-user map key.
        User user = UserCompatibilityHelper.getUserForKey(author);

        if (user != null) {
            return UserCompatibilityHelper.getKeyForUser(user);
        } else {
            return author;
        }
    }


}
