/*
 * Turns request parameters, user preferences and plugin configuration into view objects for
 * timesheet and planning pages: periods, per-day rows, status labels, forms, buttons and link
 * actions. Each method reads its services from the one factory passed to the constructor and keeps
 * no other state between calls. getPeriod resolves a period type and view and then builds the date
 * range. The day lists from getTempoLogDays are meant to be passed to linkDays afterwards.
 * populateContextWithProjectObjects fills the Context with the project, version and component that
 * getGreenhopperLink, getGoToPeoplePanel and getActionsForActivity later read back.
 */
package com.pridedor.view;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.core.Day;
import com.pridedor.core.DaySpan;
import com.pridedor.core.Period;
import com.pridedor.core.TempoLogDay;
import com.pridedor.core.tql.ActivityCell;
import com.pridedor.project.Activity;
import com.pridedor.project.comparator.ComponentComparator;
import com.pridedor.project.comparator.VersionComparator;
import com.pridedor.project.version.Versions;
import com.pridedor.timesheet.ao.TimesheetStatus;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class TempoViewHelper
{
    /**
     * The {issueKey} placeholder stays in the string and is not replaced here; the worklog forms
     * below use the same literal path.
     */
    public static final String ADD_HOURS_REST_PATH = "/rest/tempo-rest/1.0/worklogs/{issueKey}";
    public static final String PLANNING_REST_PATH = "/rest/tempo-rest/2.0/planning";
    private static final Logger log = Logger.getLogger(TempoViewHelper.class);
    /**
     * Source of every service and configuration lookup in this class; set once in the constructor.
     */
    private TempoServiceFactory factory;
    public static final String TEMPO_PLUGIN_KEY = "is.origo.jira.tempo-plugin";

    public TempoViewHelper(TempoServiceFactory component)
    {
        factory = component;
    }

    /**
     * Gives back the caller's "now" instead of the chosen day when both fall on the same calendar
     * day. For example, a selectedDay at midnight of the user's today returns usersToday with its
     * time of day kept, while any other day is returned unchanged. selectedDay must not be null.
     */
    public Date getSelectedDay(Date selectedDay, Date usersToday)
    {
        if (selectedDay.compareTo(TempoDateUtils.getDateTruncated(usersToday).getTime()) == 0)
        {
            return usersToday;
        }
        return selectedDay;
    }

    /**
     * Works out the type and view, then the start and end of the period. A FLEX request with a
     * valid from/to pair returns early with a DATES view. An invalid FLEX range falls back to a
     * preferred type and the current period and then goes through the view branches like any other
     * type. Non-FLEX types take one of the PERIOD, WEEK or DAY branches, and any other view gets a
     * period with only type and view set.
     */
    public Period getPeriod(Map map, boolean admin, UserPreferences prefs, User viewUser, boolean planning, User currentUser)
    {
        String selectedPeriodType = factory.getPeriodConfig().getValidPeriodType((String)map.get("periodType"));
        String selectedPeriodView = factory.getPeriodConfig().getValidPeriodView((String)map.get("periodView"));
        // Only non-FLEX selections go through the stored user preferences, so a FLEX request keeps
        // the type validated from the map.
        if (!"FLEX".equals(selectedPeriodType))
        {
            selectedPeriodType = prefs.getPreference(selectedPeriodType, "tempo.user.selected.period", "BILLING");
            selectedPeriodView = prefs.getPreference(selectedPeriodView, "tempo.user.selected.view", "PERIOD");
        }

        // A PAY selection is replaced by BILLING whenever the configuration hides pay periods,
        // including when PAY came from the preferences.
        if ("PAY".equals(selectedPeriodType) && !factory.getPeriodConfig().showPayPeriod())
        {
            selectedPeriodType = "BILLING";
        }

        String selectedPeriod = Period.getValidatedPeriod((String)map.get("period"), selectedPeriodView);
        String from = (String)map.get("from");
        String to = (String)map.get("to");
        String exact = (String)map.get("exact");
        Period.Builder builder = new Period.Builder(factory, currentUser).withAdmin(admin).withPlanning(planning);
        if (viewUser != null)
        {
            builder.withUser(viewUser);
        }
        Date start, end;
        if ("FLEX".equals(selectedPeriodType))
        {
            start = TempoDateUtils.getSafeStartDate(factory.getLocalizationService().parseDefault(from)).toDate();
            end = TempoDateUtils.getSafeEndDate(factory.getLocalizationService().parseDefault(to)).toDate();
            // A parsed time of 0 is treated as a failed parse. It counts as invalid, like an end
            // before the start.
            if (end.before(start) || start.getTime() == 0L || end.getTime() == 0L)
            {
                // A null value asks the preferences for the stored type. If that is FLEX again,
                // the call is repeated with BILLING so the fallback cannot end up in FLEX.
                selectedPeriodType = prefs.getPreference(null, "tempo.user.selected.period", "BILLING");
                if ("FLEX".equals(selectedPeriodType))
                {
                    selectedPeriodType = prefs.getPreference("BILLING", "tempo.user.selected.period", "BILLING");
                }
                selectedPeriod = factory.getPeriodConfig().getCurrentPeriodString();
                selectedPeriodView = "PERIOD";
            }
            else
            {
                builder.withType("FLEX").withView("DATES");
                // With no from value the start comes from the current period string for the type,
                // read in MMyy form, and no end is set. Otherwise both parsed dates are used, and
                // the start is formatted as the internal period string.
                if (StringUtils.isBlank(from))
                {
                    selectedPeriod = factory.getPeriodConfig().getCurrentPeriodString(selectedPeriodType);
                    start = TempoDateUtils.getSafeStartDate(factory.getLocalizationService().parse(selectedPeriod, "MMyy")).toDate();
                    return builder.withCurrentView(selectedPeriod).withStart(start).build();
                }
                else
                {
                    selectedPeriod = factory.getLocalizationService().formatInternal(start);
                    return builder.withCurrentView(selectedPeriod).withStart(start).withEnd(end).build();
                }
            }
        }
        builder.withView(selectedPeriodView).withType(selectedPeriodType);
        // FLEX can only reach this line through the invalid-range fallback, and then only if the
        // type was not reset to FLEX. The view branches run only for non-FLEX types.
        if (!"FLEX".equals(selectedPeriodType)) if ("PERIOD".equals(selectedPeriodView))
        {
            if (StringUtils.isBlank(selectedPeriod))
            {
                selectedPeriod = factory.getPeriodConfig().getCurrentPeriodString(selectedPeriodType);
            }
            // An 8-character period is read as ddMMyyyy and any other length as MMyy, so the two
            // period string formats can live in the same parameter.
            if (StringUtils.isNotBlank(selectedPeriod) && selectedPeriod.length() == 8)
            {
                start = factory.getLocalizationService().parse(selectedPeriod, "ddMMyyyy");
            }
            else
            {
                start = factory.getLocalizationService().parse(selectedPeriod, "MMyy");
            }

            // On a failed parse only the period label is reset to the current period; the start
            // passed to the builder is still made safe by getSafeStartDate.
            if (start.getTime() == 0L)
            {
                selectedPeriod = factory.getPeriodConfig().getCurrentPeriodString(selectedPeriodType);
            }
            return builder.withCurrentView(selectedPeriod).withStart(TempoDateUtils.getSafeStartDate(start).toDate()).build();
        } else
        if ("WEEK".equals(selectedPeriodView))
        {
            // With no period given, the week containing today is shown, and its label is today's
            // date in internal format.
            if (StringUtils.isBlank(selectedPeriod))
            {
                start = TempoDateUtils.getToDayTruncated().getTime();
                selectedPeriod = factory.getLocalizationService().formatInternal(start);
            } else
            {
                start = TempoDateUtils.getSafeStartDate(factory.getLocalizationService().parseInternal(selectedPeriod)).toDate();
            }
            // getWeekStartInt must return a Calendar day-of-week constant from 1 to 7. Any other
            // value never matches and the loop below never ends. A valid value stops it within six
            // steps back.
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(start);
            // step back to the configured first day of the week
            while (startDate.get(Calendar.DAY_OF_WEEK) != factory.getPeriodConfig().getWeekStartInt())
            {
                startDate.add(Calendar.DAY_OF_MONTH, -1);
            }

            // The label stays the requested day, but the range runs from the week's first day plus
            // six days, so it covers seven days. For example, with weeks starting Monday and a
            // Thursday selected, start moves back three days and end is the following Sunday.
            start = startDate.getTime();
            end = new DateTime(start).plusDays(6).toLocalDateTime().toDate();
            return builder.withCurrentView(selectedPeriod).withStart(start).withEnd(end).build();
        } else
        if ("DAY".equals(selectedPeriodView))
        {
            if (StringUtils.isBlank(selectedPeriod))
            {
                start = TempoDateUtils.getToDayTruncated().getTime();
                selectedPeriod = factory.getLocalizationService().formatInternal(start);
            } else
            if (StringUtils.isNotBlank(exact))
            {
                start = factory.getLocalizationService().parseDefault(exact);
                selectedPeriod = factory.getLocalizationService().formatInternal(start);
            } else
            {
                start = factory.getLocalizationService().parseInternal(selectedPeriod);
            }
            // A day view uses the same date as start and end.
            return builder.withCurrentView(selectedPeriod).withStart(start).withEnd(start).build();
        }
        return builder.build();
    }

    /**
     * Builds one row per day of the period, with the seconds logged that day summed from the
     * multimap. For example, entries 3600 and 1800 give a row of 5400. A day with no entries gets
     * an empty list from the Guava multimap, so its total is 0 and the row is built without
     * seconds. A null period gives an empty list.
     */
    public List<TempoLogDay> getTempoLogDays(Period period, ListMultimap<Day, Long> dayTotal)
    {
        List<TempoLogDay> tempoLogDays = Lists.newArrayList();
        if (period != null)
        {
            for (Day day : period.getDays())
            {
                TempoLogDay tempoLogDay;
                long daySeconds = 0L;
                for (Long seconds : dayTotal.get(day))
                {
                    daySeconds += seconds;
                }

                if (daySeconds > 0L)
                {
                    tempoLogDay = new TempoLogDay(day, daySeconds);
                } else
                {
                    tempoLogDay = new TempoLogDay(day);
                }
                tempoLogDays.add(tempoLogDay);
            }

        }
        return tempoLogDays;
    }

    /**
     * Builds one empty row per day of the span, with no logged time attached; the span must not be
     * null.
     */
    public List<TempoLogDay> getTempoLogDays(DaySpan period)
    {
        List<TempoLogDay> tempoLogDays = Lists.newArrayList();
        for (Day day : period.getDays())
        {
            TempoLogDay tempoLogDay = new TempoLogDay(day);
            tempoLogDays.add(tempoLogDay);
        }

        return tempoLogDays;
    }

    /**
     * Chains the rows into a doubly linked sequence in list order. The first row gets no previous
     * and the last gets no next. An empty or one-element list links nothing.
     */
    public void linkDays(List<TempoLogDay> days)
    {
        TempoLogDay previous = null;
        for (TempoLogDay wlDay : days)
        {
            if (previous != null)
            {
                wlDay.setPrevious(previous);
                previous.setNext(wlDay);
            }
            previous = wlDay;
        }

    }

    public Pair<Integer, String> getTimesheetStatus(long seconds, long required, User user, Period period)
    {
        boolean timesheetReady = false;
        // Time counts as ready when at least the required seconds are logged or the period lies in
        // the past. For example, 150000 seconds against 144000 required is ready even for a
        // current period.
        if (seconds >= required || period.getSpan().isPast())
        {
            timesheetReady = true;
        }
        TimesheetStatus.Status timesheetStatus = factory.getTimesheetService().getUserTimesheetStatus(user, period);
        String workflowStatus = "not-started";
        // A stored approved or review status takes precedence over readiness. Only without one
        // does readiness choose between pending-employee and not-started.
        if (timesheetStatus == TimesheetStatus.Status.approved)
        {
            workflowStatus = "approved";
        } else
        if (timesheetStatus == TimesheetStatus.Status.review)
        {
            workflowStatus = "pending-manager";
        } else
        if (timesheetReady)
        {
            workflowStatus = "pending-employee";
        } else
        {
            workflowStatus = "not-started";
        }
        // Returns the stored status code together with the label chosen above; the lookup must
        // return a status.
        return Pair.of(timesheetStatus.getCode(), workflowStatus);
    }

    /**
     * Builds the link to the people panel for the current filter. A version filter uses the
     * version's people link and a component filter gets no action at all, so callers must accept
     * null. Any other filter links to the project's people tab, whose URL contains an encoded
     * colon (%3A).
     */
    public Action getGoToPeoplePanel(Context context, String projectFilter)
    {
        String url;
        if ("version".equals(projectFilter))
        {
            url = Versions.getPeopleVersionLink(context.getVersion());
        } else
        if ("component".equals(projectFilter))
        {
            return null;
        } else
        {
            StringBuilder builder = new StringBuilder();
            builder.append("/browse/");
            builder.append(context.getProject().getKey());
            builder.append("#selectedTab=is.origo.jira.tempo-plugin%3Atempo-project-people-panel");
            url = builder.toString();
        }
        return new Action(url, "", "tempo.panel.people");
    }

    /**
     * Builds a board link for the project, adding the version or component id as the board only
     * when that filter is active and the Context holds the matching object. For example, a version
     * filter with project 10000 and version 10001 gives the VersionBoard URL with
     * selectedProjectId=10000 and selectedBoardId=10001.
     */
    public String getGreenhopperLink(Context context, String projectFilter)
    {
        StringBuilder builder = new StringBuilder();
        // -1 marks "no board chosen", so the board parameter is left out for the plain project
        // filter or a missing version or component.
        long boardId = -1L;
        if ("version".equals(projectFilter))
        {
            builder.append("/secure/VersionBoard.jspa?selectedProjectId=");
            if (context.getVersion() != null)
            {
                boardId = context.getVersion().getId();
            }
        } else
        if ("component".equals(projectFilter))
        {
            builder.append("/secure/ComponentBoard.jspa?selectedProjectId=");
            if (context.getComponent() != null)
            {
                boardId = context.getComponent().getId();
            }
        } else
        {
            builder.append("/secure/ProjectBoard.jspa?selectedProjectId=");
        }
        builder.append(context.getProject().getId());
        if (boardId != -1L)
        {
            // The separator is written as &amp;, so the link is meant for HTML output.
            builder.append("&amp;selectedBoardId=");
            builder.append(boardId);
        }
        return builder.toString();
    }

    /**
     * Fills the Context with the user's projects and one selected project, plus that project's
     * versions and components and any selected version or component. With no projects only the
     * empty list is stored and the selection fields are left as they were.
     */
    public void populateContextWithProjectObjects(Context context) throws AtlassianCoreException
    {
        List<Project> projects = factory.getProjectService().getUserProjects(context.getUser());
        context.setProjects(projects);
        if (projects.size() > 0)
        {
            // The first project is the default, and it stays selected when the requested id is not
            // positive or matches none of the user's projects.
            Project project = projects.get(0);
            long projectId = context.getParamOrPreferenceLong("project", null);
            if (projectId > 0L)
            {
                for (Project p : projects)
                {
                    if (p.getId().longValue() == projectId)
                    {
                        project = p;
                        break;
                    }
                }

            }
            context.setProject(project);
            List<Version> versions = Lists.newArrayList(project.getVersions());
            // Sorting happens before the archived versions are filtered out, so the filtered list
            // keeps the comparator order. A version can only be selected if it is not archived; an
            // unmatched id leaves the version null.
            Collections.sort(versions, new VersionComparator());
            versions = Lists.newArrayList(Iterables.filter(versions, Versions.notArchivedVersions));
            String versionId = context.get("version");
            Version version = null;
            if (StringUtils.isNotEmpty(versionId))
            {
                // A version or component value that is not numeric makes Long.parseLong throw
                // NumberFormatException.
                long id = Long.parseLong(versionId);
                for (Version v : versions)
                {
                    if (v.getId().longValue() == id)
                    {
                        version = v;
                        break;
                    }
                }

            }
            context.setVersion(version);
            context.setVersions(versions);
            // Components are sorted but not filtered, so every component of the project can be
            // selected.
            List<ProjectComponent> components = Lists.newArrayList(project.getProjectComponents());
            Collections.sort(components, new ComponentComparator());
            String componentId = context.get("component");
            ProjectComponent component = null;
            if (StringUtils.isNotEmpty(componentId))
            {
                long id = Long.parseLong(componentId);
                for (ProjectComponent c : components)
                {
                    if (c.getId().longValue() == id)
                    {
                        component = c;
                        break;
                    }
                }

            }
            context.setComponent(component);
            context.setComponents(components);
        }
    }

    public List<TempoForm> getWorklogPanelForms(Context context)
    {
        List worklogPanelForms = Lists.newArrayList();
        // && binds tighter than ||, so billed hours show either when the user edits their own
        // timesheet and users may change billed hours, or when an admin is allowed to change them.
        boolean showBilled = !context.isViewingOtherUser() && factory.getGlobalConfig().isUserCanChangeBilledHours() || context.isAdmin() && factory.getGlobalConfig().isAdminCanChangeBilledHours();
        TempoForm addForm = new TempoForm("tempo.form.panel.issue", "/rest/tempo-rest/1.0/worklogs/{issueKey}");
        addForm.setAllIssuesPicker(true);
        addForm.setEstimate(true);
        addForm.setBilledHours(showBilled);
        // Form order is issue, internal, assigned, watched, filter. The internal form is added
        // only when the user has internal issues, and it never shows billed hours. The watched
        // form is added only when watched issues are allowed, and it is the only one with a
        // sub-task select.
        worklogPanelForms.add(addForm);
        Map internalIssues = factory.getPropertyService().getIssues("internal", context.getUser());
        if (!internalIssues.isEmpty())
        {
            TempoForm internalForm = new TempoForm("tempo.form.panel.internal", "/rest/tempo-rest/1.0/worklogs/{issueKey}");
            internalForm.setInternalIssuePicker(true);
            internalForm.setBilledHours(false);
            worklogPanelForms.add(internalForm);
        }
        TempoForm assignedForm = new TempoForm("tempo.form.panel.assigned", "/rest/tempo-rest/1.0/worklogs/{issueKey}");
        assignedForm.setAssignedIssuePicker(true);
        assignedForm.setEstimate(true);
        assignedForm.setBilledHours(showBilled);
        worklogPanelForms.add(assignedForm);
        if (factory.getGlobalConfig().isAllowWatchedIssues())
        {
            TempoForm watchedForm = new TempoForm("tempo.form.panel.watched", "/rest/tempo-rest/1.0/worklogs/{issueKey}");
            watchedForm.setWatchedIssuePicker(true);
            watchedForm.setEstimate(true);
            watchedForm.setBilledHours(showBilled);
            watchedForm.setSubTaskSelect(true);
            worklogPanelForms.add(watchedForm);
        }
        TempoForm filterForm = new TempoForm("tempo.form.panel.filter", "/rest/tempo-rest/1.0/worklogs/{issueKey}");
        filterForm.setFilterIssuePicker(true);
        filterForm.setEstimate(true);
        filterForm.setBilledHours(showBilled);
        worklogPanelForms.add(filterForm);
        return worklogPanelForms;
    }

    /**
     * Builds the planning forms: issue, project, version and component, plus an internal-activity
     * form when activities exist. Each posts to its own planning path.
     */
    public List<TempoForm> getPlanPanelForms(Context context)
    {
        TempoForm issueForm = new TempoForm("tempo.form.panel.issue", "/rest/tempo-rest/2.0/planning/issue");
        issueForm.setAllIssuesPicker(true);
        issueForm.setIssuePlanning(true);
        TempoForm project = new TempoForm("tempo.projects.project", "/rest/tempo-rest/2.0/planning/project");
        TempoForm version = new TempoForm("tempo.reports.project.version", "/rest/tempo-rest/2.0/planning/version");
        version.setVersionSelect(true);
        TempoForm component = new TempoForm("tempo.reports.project.component", "/rest/tempo-rest/2.0/planning/component");
        component.setComponentSelect(true);
        List<TempoForm> forms = Lists.newArrayList(issueForm, project, version, component);
        // Gives the four standard forms the shared planning settings; project selection is then
        // switched off for the issue form afterwards, so that line must stay after the loop.
        for (TempoForm form : forms)
        {
            form.setProjectSelect(true);
            form.setShowWorklogsAttributes(false);
            form.setAvailability(true);
            form.setPlanningForm(true);
        }

        issueForm.setProjectSelect(false);
        List internalActivities = factory.getInternalService().getActivityCells();
        if (CollectionUtils.isNotEmpty(internalActivities))
        {
            // Unlike the others, this form gets no project select or availability, and its path
            // keeps a {type} placeholder.
            TempoForm internal = new TempoForm("tempo.form.panel.internal", "/rest/tempo-rest/2.0/planning/{type}");
            internal.setShowWorklogsAttributes(false);
            internal.setActivities(internalActivities);
            internal.setPlanningForm(true);
            forms.add(internal);
        }
        return forms;
    }

    /**
     * An editable button gets the open-dialog class and the plain name. Otherwise "-disabled" is
     * appended to the name and the class becomes "disabled no-link".
     */
    public AddButton getAddButton(boolean userCanEditWorklogHours, ContextModel contextModel)
    {
        String buttonName = "tempo-add-button" + (userCanEditWorklogHours ? "" : "-disabled");
        String buttonClass = userCanEditWorklogHours ? "open-dialog" : "disabled no-link";
        return new AddButton("tempo.button.logWork", buttonClass, buttonName);
    }

    public AddButton getPlanButton(boolean userCanEditWorklogHours, ContextModel contextModel)
    {
        String buttonName = "tempo-plan-button" + (userCanEditWorklogHours ? "" : "-disabled");
        String buttonClass = userCanEditWorklogHours ? "open-dialog" : "disabled no-link";
        return new AddButton("tempo.planning.plan", buttonClass, buttonName);
    }

    /**
     * Builds the filter menu, with an optional manage-filters entry first and then one entry per
     * favourite filter. The current filter's link carries filter=-1 instead of its own id. For
     * example, with currentFilter 10100 that filter links to filterUrl + "filter=-1", while filter
     * 10200 links to filterUrl + "filter=10200". filterUrl must already end in a way that lets
     * "filter=" be appended. A null collection yields only the manage entry, if requested.
     */
    public List<Action> getUserFilters(Collection<SearchRequest> favouriteFilters, long currentFilter, String filterUrl, boolean addManageLink)
    {
        List favouriteFilterActions = Lists.newArrayList();
        if (addManageLink)
        {
            Action manageFilter = new Action("/secure/ManageFilters.jspa#filterView=favourites", "tempo.spinner", "menu.issues.manage.filters");
            favouriteFilterActions.add(manageFilter);
        }
        if (favouriteFilters != null)
        {
            for (SearchRequest filter : favouriteFilters)
            {
                String name = filter.getName();
                long id = filter.getId();
                boolean current = id == currentFilter;
                String url = filterUrl + "filter=" + (current ? -1L : id);
                favouriteFilterActions.add(new JiraFilterAction(url, name, current));
            }

        }
        return favouriteFilterActions;
    }

    /**
     * A blank or unknown username falls back to the current user, so the result is null only when
     * currentUser is null.
     */
    public User getViewUser(String username, User currentUser)
    {
        User viewUser = null;
        if (!StringUtils.isBlank(username))
        {
            viewUser = factory.getUserManager().getUser(username);
        }
        if (viewUser == null)
        {
            viewUser = currentUser;
        }
        return viewUser;
    }

    /**
     * Returns null when there is no activity or no project in the Context. Otherwise it returns
     * the actions for the activity's type, which may be empty. Browse and report actions need
     * permission 10 on the project and adding hours needs permission 20, both checked for the
     * logged-in user.
     */
    public List<Action> getActionsForActivity(Context context, Activity activity)
    {
        if (activity != null && context.getProject() != null)
        {
            Project project = context.getProject();
            User viewUser = context.getViewUser();
            boolean canBrowse = factory.getPermissionManager().hasPermission(10, project, context.getUser());
            List actions = Lists.newArrayList();
            Issue issue;
            if (activity.getType() == Activity.Type.issue)
            {
                // The activity id is looked up as an issue id. When no issue exists, the list
                // stays empty.
                issue = factory.getIssueManager().getIssueObject(activity.getId());
                if (issue != null)
                {
                    if (canBrowse)
                    {
                        actions.add(new Action("/browse/" + issue.getKey(), "", "admin.issue.operations.view"));
                    }
                    boolean canWork = factory.getPermissionManager().hasPermission(20, project, context.getUser());
                    if (canWork)
                    {
                        // The add-hours link carries the viewed user's name and the period start
                        // in internal format, so the Context must hold a view user and a period.
                        actions.add(new Action("/secure/TempoAddHours!default.jspa?id=" + issue.getId() + "&amp;user=" + viewUser.getName() + "&amp;date=" + factory.getLocalizationService().formatInternal(context.getPeriod().getStart()), "issueaction-tempo-add-hours-on-issue", "tempo.add.hours.title"));
                    }
                    if (canBrowse)
                    {
                        actions.add(new Action("/secure/TempoIssueBoard!report.jspa?issue=" + issue.getKey(), "", "tempo.menu.reports"));
                    }
                }
            } else
            if (activity.getType() == Activity.Type.project)
            {
                if (canBrowse)
                {
                    actions.add(new Action("/browse/" + project.getKey(), "", "tempo.browse"));
                    actions.add(generateProjectAction(context, "timesheet", "tempo.menu.timesheet"));
                    actions.add(generateProjectAction(context, "report", "tempo.menu.reports"));
                    actions.add(new Action("/browse/" + project.getKey() + "#selectedTab=is.origo.jira.tempo-plugin%3Atempo-project-people-panel", "", "tempo.panel.people"));
                }
            } else
            if (activity.getType() == Activity.Type.component)
            {
                // Component and version actions use the selection stored in the Context, not the
                // activity's id, and are skipped when nothing is selected.
                ProjectComponent component = context.getComponent();
                if (component != null && canBrowse)
                {
                    actions.add(new Action("/browse/" + project.getKey() + "/component/" + component.getId(), "", "tempo.browse"));
                    actions.add(generateProjectAction(context, "timesheet", "component", component.getId(), "tempo.menu.timesheet"));
                    actions.add(generateProjectAction(context, "report", "component", component.getId(), "tempo.menu.reports"));
                }
            } else
            if (activity.getType() == Activity.Type.version)
            {
                Version version = context.getVersion();
                if (version != null && canBrowse)
                {
                    actions.add(new Action("/browse/" + project.getKey() + "/fixforversion/" + version.getId(), "", "tempo.browse"));
                    actions.add(generateProjectAction(context, "timesheet", "version", version.getId(), "tempo.menu.timesheet"));
                    actions.add(generateProjectAction(context, "report", "version", version.getId(), "tempo.menu.reports"));
                    actions.add(new Action("/browse/" + project.getKey() + "/fixforversion/" + version.getId() + "#selectedTab=is.origo.jira.tempo-plugin%3Atempo-version-people-panel", "", "tempo.panel.people"));
                }
            }
            return actions;
        } else
        {
            return null;
        }
    }

    private Action generateProjectAction(Context context, String boardType, String text)
    {
        return generateProjectAction(context, boardType, null, null, text);
    }

    /**
     * Builds a project board URL for the given board type, with an optional filter and id. For
     * example, report, version and 10001 on project 10000 give
     * /secure/TempoProjectBoard!report.jspa?project=10000&amp;projectFilter=version&amp;version=10001.
     * With no filter, the id is ignored.
     */
    private Action generateProjectAction(Context context, String boardType, String filter, Long id, String text)
    {
        StringBuilder builder = new StringBuilder("/secure/TempoProjectBoard!");
        builder.append(boardType);
        builder.append(".jspa?project=");
        builder.append(context.getProject().getId());
        if (StringUtils.isNotEmpty(filter))
        {
            builder.append("&amp;projectFilter=");
            builder.append(filter);
            builder.append("&amp;");
            builder.append(filter);
            builder.append("=");
            builder.append(id);
        }
        return new Action(builder.toString(), "", text);
    }

    /**
     * Menu entry for one favourite filter. The filter name is HTML-escaped before display, and a
     * radio icon shows whether the filter is the current one.
     */
    static class JiraFilterAction extends Action
    {
        public JiraFilterAction(String href, String text, boolean active)
        {
            super(href, "tempo-spinner", StringEscapeUtils.escapeHtml(text));
            if (active)
            {
                setIcon("icon-radio-is-on");
            }
            else
            {
                setIcon("icon-radio-is-off");
            }
        }
    }
}
