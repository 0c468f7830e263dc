/*
 * Builds every report figure eagerly in the constructor, first per-user required time and then
 * rows from worklogs and time plans. setupUsers creates one UserResult per user key, with per-day
 * required seconds from the user's workload scheme and holidays. generateRows must run afterwards,
 * because the row builders and the row aggregation both look up those UserResults. It merges
 * worklog and planning rows, adds each row to its author's UserResult and its project's
 * ProjectResult, and optionally computes progress and timesheet status. groupBy, orderBy and the
 * getters then build views over the same rows and user map.
 */
package com.pridedor.core.tql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.module.propertyset.PropertySet;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Day;
import com.pridedor.core.TempoLogDay;
import com.pridedor.core.holiday.api.SchemeHolidays;
import com.pridedor.planning.TimePlanDao;
import com.pridedor.project.config.ProjectConfig;
import com.pridedor.scheme.workload.WorkloadSchemeModel;
import com.pridedor.timesheet.ao.TimesheetStatus;

import is.origo.jira.plugin.common.CommonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.ofbiz.core.entity.GenericValue;

/**
 * Container object that takes Worklogs and Timeplans
 * 
 * Users Contain required and worked time for each user
 * 
 * Worklogs and Timeplans are put into row objects
 * 
 * Rows can be assembled into GroupResults by calling groupBy()
 * 
 */
public class Result {
    private final Logger log = Logger.getLogger(getClass());

    private TempoServiceFactory factory;
    private Query query;

    private List<TimePlanDao> timePlans;
    private List<GenericValue> worklogs;

    /**
     * Keyed by user key. Rows reach their UserResult by matching their "author" string against
     * these keys.
     */
    private Map<String, UserResult> userResults;
    /**
     * Keyed by project id, with an entry created on the first row seen for each project.
     */
    private Map<Long, ProjectResult> projectResults;

    private WorklogResult worklogResult;
    private PlanningResult planningResult;

    private List<Row> rows;

    public Result(Query query, List<TimePlanDao> timePlans, List<GenericValue> worklogs) {

        this.query = query;
        this.timePlans = timePlans;
        this.factory = query.getFactory();
        this.worklogs = worklogs;
        userResults = Maps.newHashMap();
        projectResults = Maps.newHashMap();
        long startTime = System.currentTimeMillis();
        log.debug("055.03.01 : " + (System.currentTimeMillis() - startTime));
        // Must come first, because generateRows reads the UserResults it fills in.
        setupUsers();
        log.debug("055.03.02 : " + (System.currentTimeMillis() - startTime));
        generateRows();
        log.debug("055.03.03 : " + (System.currentTimeMillis() - startTime));
    }

    private void setupUsers() {
        Set<String> userKeys = Sets.newHashSet();
        for (GenericValue worklog : worklogs) {
            // Authors are normalised through the query so that a worklog and a plan for the same
            // user collapse into one key in the set.
            userKeys.add(query.getCompatibleAuthor(worklog.getString("author")));
        }
        for (TimePlanDao timePlan : timePlans) {
            userKeys.add(timePlan.getCollaborator());
        }
        // The query's user and team members are added even without any worklogs or plans, so they
        // still get required time.
        if (query.getUser() != null) {
            userKeys.add(UserCompatibilityHelper.getKeyForUser(query.getUser()));
        }
        if (CollectionUtils.isNotEmpty(query.getTeamMembers())) {
            userKeys.addAll(query.getTeamMemberUserKeys());
        }
        Date now = query.getToday();
        String staffIdProp = factory.getGlobalConfig().getStaffIdProperty();
        // Stays empty when there is no span, because default workloads are only applied while
        // walking a span.
        Map<Date, Long> defaultRequiredWorkload = Maps.newHashMap();
        if (query.getSpan() != null) {
            defaultRequiredWorkload = getDefaultRequiredSecondsForPeriod(query.getSpan().getStart(), query.getSpan()
                    .getEnd());
        }
        for (String userKey : userKeys) {
            User userInstance = UserCompatibilityHelper.getUserForKey(userKey);
            // The staff id falls back to the key when no user is found, and otherwise to the
            // username. A configured property other than blank or "-1" replaces it with that user
            // property, which may be null if the property is unset.
            String staffId = userKey;
            if (userInstance != null) {
                staffId = userInstance.getName();
                if (!StringUtils.isBlank(staffIdProp) && !"-1".equals(staffIdProp)) {
                    PropertySet properties = factory.getUserPropertyManager().getPropertySet(userInstance);
                    staffId = properties.getString(staffIdProp);
                }
            }
            long totalRequired = 0l;
            long today = 0l;
            Map<Date, TempoLogDay> tempoLogDays = null;
            TimesheetStatus timesheetStatuses[] = null;
            // Without a span, the day map and the statuses stay null and both required totals stay
            // zero.
            if (query.getSpan() != null) {

                SchemeHolidays userHolidays = query.getFactory().getHolidayManager().getAllHolidaysInPeriodForUser(
                        userInstance, query.getSpan().getStart(), query.getSpan().getEnd());
                WorkloadSchemeModel workloadScheme = factory.getWorkloadService().getWorkloadSchemeForUser(userInstance);

                // get for each day
                tempoLogDays = Maps.newHashMap();
                for (Day day : query.getSpan()) {
                    // For a query on a single user, days are marked as that user's timesheet.
                    // Otherwise each day gets the default-scheme workload where the map has one.
                    if (query.getUser() == null) {
                        if (defaultRequiredWorkload.containsKey(day.getDate())) {
                            day.setDefaultWorkload(defaultRequiredWorkload.get(day.getDate()));
                        }
                        day.setUserTimesheet(false);
                    } else {
                        day.setUserTimesheet(true);
                    }
                    TempoLogDay tempoLogDay = new TempoLogDay(day);
                    tempoLogDays.put(day.getDate(), tempoLogDay);
                    long requiredForDay = factory.getWorkloadService().getRequiredSeconds(day.getDate(), workloadScheme,
                            userHolidays);
                    totalRequired += requiredForDay;
                    day.addRequired(requiredForDay);
                    // Date.after is strict. For example, with 28800 s needed per day Mon–Fri and
                    // now falling after Wednesday's date but not Thursday's, today is 86400 and
                    // totalRequired is 144000.
                    if (now.after(day.getDate())) {
                        today += requiredForDay;
                    }
                    tempoLogDay.setRequired(requiredForDay);
                    tempoLogDay.setHighlightMissing(query.isHighlightMissing());
                }
                // Fetched once per user for the whole span, not per day.
                timesheetStatuses = factory.getTimesheetService().getWorkflowStatusesForPeriod(userInstance,
                        query.getSpan().getStart(), query.getSpan().getEnd());
            }
            UserResult userResult = new UserResult(userKey, userInstance, staffId, tempoLogDays, today, totalRequired,
                    query.isHighlightMissing(), query, timesheetStatuses);
            userResults.put(userKey, userResult);
        }
        // With no users at all, the span's days still get their default workloads and the non-user
        // flag.
        if (userKeys.isEmpty() && query.getSpan() != null) {
            for (Day day : query.getSpan()) {
                if (defaultRequiredWorkload.containsKey(day.getDate())) {
                    day.setDefaultWorkload(defaultRequiredWorkload.get(day.getDate()));
                }
                day.setUserTimesheet(false);
            }
        }
    }

    private void generateRows() {
        long startTime = System.currentTimeMillis();
        log.debug("055.03.02.01 : " + (System.currentTimeMillis() - startTime));
        worklogResult = new WorklogResult(query, userResults, worklogs);
        log.debug("055.03.02.02 : " + (System.currentTimeMillis() - startTime));
        List<Row> worklogRows = worklogResult.get();
        log.debug("055.03.02.03 : " + (System.currentTimeMillis() - startTime));
        planningResult = new PlanningResult(factory.getLocalizationService(), query, timePlans, userResults);
        List<Row> planningRows = planningResult.get();

        // Worklog rows come before planning rows, and the capacity is sized so that the two lists
        // fit without growing.
        rows = new ArrayList<Row>(worklogRows.size() + planningRows.size());
        rows.addAll(worklogRows);
        rows.addAll(planningRows);

        log.debug("055.03.02.04 : " + (System.currentTimeMillis() - startTime));
        for (Row row : rows) {
            UserResult userResult = userResults.get(row.getString("author"));
            // Rows whose author has no UserResult are left out of user totals but still count
            // toward their project.
            if (userResult != null) {
                userResult.add(row, query.getToday());

            }
            Project project = (Project) row.getValue("project");
            if (project != null) {
                ProjectResult projectResult = projectResults.get(project.getId());
                if (projectResult == null) {
                    ProjectConfig projectConfig = factory.getProjectConfigService().getProjectConfig(project);
                    projectResult = new ProjectResult(project, projectConfig);
                    projectResults.put(project.getId(), projectResult);
                }
                projectResult.add(row);
            }
        }
        log.debug("055.03.02.05 : " + (System.currentTimeMillis() - startTime));
        if (query.getSpan() != null) {
            if (query.isCalculateProgress()) {
                for (UserResult userResult : userResults.values()) {
                    // get Total + set
                    String totalString = "";
                    // Required time of zero leaves an empty string and avoids dividing by zero.
                    // For example, 72000 worked out of 144000 required gives 0.5, and 50 is passed
                    // to the formatter.
                    if (userResult.getRequired() > 0) {
                        double total = ((double) userResult.getWorked()) / userResult.getRequired();
                        totalString = CommonModel.parseTime(total * 100);
                    }
                    userResult.setProgress(totalString);
                }
            }
            if (query.isCalculateTimesheetWorkflow()) {
                for (UserResult userResult : userResults.values()) {
                    // The status uses the context's period, not the query span.
                    Pair<Integer, String> timesheetStatus = factory.getViewHelper().getTimesheetStatus(userResult.getWorked(),
                            userResult.getRequired(), userResult.getUser(), query.getContext().getPeriod());
                    userResult.setWorkflowStatus(timesheetStatus.second());
                    userResult.setPeriodStatus(timesheetStatus.first());
                }
            }
        }
        log.debug("055.03.02.06 : " + (System.currentTimeMillis() - startTime));
    }

    private Map<Date, Long> getDefaultRequiredSecondsForPeriod(Date fromDate, Date toDate) {
        Map<Date, Long> requiredSecondsPerDay = Maps.newHashMap();
        LocalDate from = new LocalDate(fromDate);
        LocalDate to = new LocalDate(toDate);
        // Includes both end dates, and the do-while evaluates at least one day even if from is
        // after to. Only days with positive seconds are stored, so a missing key means no default
        // workload.
        do {
            long requiredForDay = factory.getWorkloadService().getRequiredSeconds(from.toDate(),
                    factory.getWorkloadService().getDefaultScheme(),
                    factory.getHolidayManager().getAllHolidaysInPeriodForDefaultScheme(fromDate, toDate));

            if (requiredForDay > 0) {
                requiredSecondsPerDay.put(from.toDate(), requiredForDay);
            }

            from = from.plusDays(1);
        } while (!from.isAfter(to));

        return requiredSecondsPerDay;
    }

    /**
     * GroupResults are made from a key consisting of one or more fields of a Row
     */
    public GroupResult groupBy(String... columns) {
        // Each call builds a new GroupResult over the same rows and user map, so several groupings
        // can share one Result.
        return new GroupResult(query.getSpan(), query, userResults, rows, columns);
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Gives access to the Required and Worked times of the user
     */
    public UserResult getUserResult(User user) {
        // Returns null for a user with no entry, for example one outside the collected keys.
        return userResults.get(UserCompatibilityHelper.getKeyForUser(user));
    }

    public List<UserResult> getUserResults() {
        // Sorts a copy by UserResult's natural order and leaves the map unchanged.
        List<UserResult> result = Lists.newArrayList(userResults.values());
        Collections.sort(result);
        return result;
    }

    /**
     * Returns the live map, so callers can change this Result's state through it.
     */
    public Map<Long, ProjectResult> getProjectResults() { return projectResults; }

    public SortedResult orderBy(String column, String order) {
        // A new SortedResult is built on every call.
        return new SortedResult(column, order, getRows(), query, userResults);
    }

    public boolean isQueryError() {
        // Read from the query on each call, so a later setQueryError on the query is still seen
        // here.
        return query.isQueryError();
    }
}
