/*
 * For each time plan, loads its issue and skips the plan if the issue is missing. It then works
 * out, once per plan, the user result, browse permission, closed state and activity. Next it walks
 * the days of the query's span, or of the plan's own start-to-end span when the query has none,
 * and emits one row for each day inside the plan's dates. The rows carry the keys GroupResult
 * reads, such as "date", "issue", "author", "closed" and "permission". Their "type" is "plan", so
 * SortedResult drops them.
 */
package com.pridedor.core.tql;

import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Day;
import com.pridedor.core.DaySpan;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.issue.service.IssueServiceImpl;
import com.pridedor.planning.TimePlanDao;
import com.pridedor.view.Context;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Turns time plans into rows: one row of type "plan" per planned day inside the query's span (the
 * plan's own days without a span), carrying the planned seconds of that day.
 */
public class PlanningResult {
    private static final Logger log = Logger.getLogger(PlanningResult.class);

    private final LocalizationService localizationService;
    private final Query query;
    private final List<TimePlanDao> timePlans;
    private final Map<String, UserResult> userResults;

    public PlanningResult(LocalizationService localizationService, Query query, List<TimePlanDao> timePlans,
            Map<String, UserResult> userResults) {
        this.localizationService = localizationService;
        this.query = query;
        this.timePlans = timePlans;
        this.userResults = userResults;
    }

    public List<Row> get() {
        TempoServiceFactory factory = query.getFactory();
        Context context = query.getContext();
        List<Row> rows = Lists.newArrayList();
        for (TimePlanDao plan : timePlans) {
            Issue issue = factory.getIssueManager().getIssueObject(plan.getIssueId());
            // Like worklogs, plans on issues that cannot be loaded produce no rows.
            if (issue == null) {
                log.debug("Issue (" + plan.getIssueId() + ") of time plan " + plan.getId() + " not found");
                continue;
            }
            // Null when the collaborator has no entry in userResults; staffId and initials then
            // stay null.
            UserResult userResult = userResults.get(plan.getCollaborator());
            // Checked for the context's user, not the plan's collaborator. The result feeds the
            // IssueCell and the "permission" value that GroupResult turns into its NO_ACCESS
            // section.
            boolean canBrowse = factory.getPermissionManager().hasPermission(10, issue, context.getUser());
            boolean closed = IssueServiceImpl.isIssueClosedOrResolved(issue);
            ActivityCell activity = factory.getProjectService().getActivity(context, userResult, issue);
            // A span built per plan covers only that plan's days, so the filter below keeps all of
            // them.
            DaySpan span = query.getSpan() != null ? query.getSpan() : new DaySpan(factory, plan.getStart(), plan.getEnd());
            LocalDate first = new LocalDate(plan.getStart());
            LocalDate last = new LocalDate(plan.getEnd());
            for (Day day : span.getDays()) {
                LocalDate date = new LocalDate(day.getDate());
                // LocalDate comparison ignores the time of day, so both end days are kept. A plan
                // from the 3rd to the 5th, against a span from the 1st to the 10th, gives three
                // rows.
                if (date.isBefore(first) || date.isAfter(last)) {
                    continue;
                }
                Row row = new Row();
                row.setValue("type", "plan");
                row.setValue("id", plan.getId());
                // Every row repeats the same per-day seconds. With no "worked" key, these rows add
                // nothing to the totals of GroupResult and Section.
                row.setValue("planned", plan.getSecondsPerDay());
                row.setValue("date", day.getDate());
                row.setValue("dateFormated", localizationService.formatDefault(day.getDate()));
                row.setValue("day", day);
                row.setValue("user", userResult);
                row.setValue("author", plan.getCollaborator());
                row.setValue("staffId", userResult == null ? null : userResult.getStaffId());
                row.setValue("initials", userResult == null ? null : userResult.getInitials());
                row.setValue("issue", new IssueCell(issue, true, userResult, canBrowse));
                row.setValue("issueKey", issue.getKey());
                row.setValue("issueSummary", issue.getSummary());
                row.setValue("issueType", issue.getIssueTypeObject().getName());
                row.setValue("project", activity.getProject());
                row.setValue("version", activity.getVersion());
                row.setValue("component", activity.getComponent());
                row.setValue("activity", activity);
                row.setValue("activity_planned", activity);
                row.setValue("entity", plan);
                row.setValue("closed", closed);
                row.setValue("permission", canBrowse);
                rows.add(row);
            }
        }
        return rows;
    }
}
