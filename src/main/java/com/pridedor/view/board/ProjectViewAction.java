/*
 * Drives the project board. The model is built from the recent projects in which the user may view
 * issues, and buildQuery narrows worklogs to a version, a component or the whole project according
 * to the model's filter. On the timesheet board rows are grouped by user, and each user's total is
 * replaced by the percent of that user's period time logged here. The taskboard and people-panel
 * links are built the same way both as context actions and as a single views group for the
 * timesheet.
 */
package com.pridedor.view.board;

import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.core.tql.UserResult;
import com.pridedor.project.ProjectModel;
import com.pridedor.report.ReportTable;
import com.pridedor.view.Action;
import com.pridedor.view.Actions;
import com.pridedor.view.Context;

import is.origo.jira.plugin.common.CommonModel;

import java.util.List;

public class ProjectViewAction extends TempoViewAction<ProjectModel> {

    private UserProjectHistoryManager userHistoryManager;

    public ProjectViewAction(TempoServiceFactory factory, UserProjectHistoryManager userHistoryManager, JiraAuthenticationContext jiraAuthenticationContext, WebResourceManager webResourceManager) {
        super(factory, jiraAuthenticationContext, webResourceManager);
        this.userHistoryManager = userHistoryManager;
    }

    @Override
    protected Query buildQuery(Query query, Context context, ProjectModel contextModel) {
        // A version filter takes precedence, then a component filter; either one falls back to the
        // whole project when the context has no version or component.
        if ("version".equals(contextModel.getProjectFilter()) && context.getVersion() != null) {
            query.whereVersion(context.getVersion());
        } else if ("component".equals(contextModel.getProjectFilter()) && context.getComponent() != null) {
            query.whereComponent(context.getComponent());
        } else {
            query.whereProject(context.getProject());
        }

        // A user condition is added when a non-admin is off the timesheet board and no
        // view-other-users role is configured, or when the role service limits the logged-in user
        // to worklog sums for this project.
        if (outSideOfTimesheetWhenNoTempoViewOtherRoleSetSpecialAccessCheck() ||
         getFactory().getTempoRoleService().userCanOnlyViewWorklogSums(getLoggedInUser(), context.getProject())) {
            query.whereUser(context.getUser());
        }
        return query;
    }

    private boolean outSideOfTimesheetWhenNoTempoViewOtherRoleSetSpecialAccessCheck() {
        return getBoardViewType() != TempoViewAction.BoardViewType.timesheet
         && !isAdmin() && !getFactory().getGlobalConfig().isTempoViewOtherUsersRoleSet();
    }

    @Override
    ProjectModel getContextModel(Context context) {
        List<Project> recentProjects = userHistoryManager.getProjectHistoryWithPermissionChecks(ProjectAction.VIEW_ISSUES, context.getUser());
        return new ProjectModel(context, recentProjects);
    }

    @Override
    protected GroupResult groupResultForTimesheet(Result searchResult, ProjectModel projectModel, Context context) {
        GroupResult groupResult;
        // Only the whole-project filter groups by activity and turns on the activity column;
        // version and component filters group by issue.
        if ("project".equals(projectModel.getProjectFilter())) {
            projectModel.setShowActivity(true);
            groupResult = searchResult.groupBy("user", "activity");
        } else {
            groupResult = searchResult.groupBy("user", "issue");
        }

        // Each user's total shows the share of their period time spent here
        for (UserResult userResult : groupResult.getUserResults()) {
            if (userResult != null) {
                // The denominator is the user's total over the whole period span, requested
                // without any project argument.
                long userTotal = getFactory().getTempoWorklogService().getTotalForUser(getPeriod().getSpan(), userResult.getUser());
                if (userTotal == 0) {
                    userResult.setTotal("0");
                } else {
                    double totalProject = (double) userResult.getWorked() / userTotal;
                    userResult.setTotal(CommonModel.parseTime(totalProject * 100));
                }
            }
        }
        return groupResult;
    }

    @Override
    GroupResult groupResultForReport(Result searchResult, ProjectModel contextModel, Context context) {
        return searchResult.groupBy("project", "activity", "issue", "worklog");
    }

    @Override
    GroupResult groupResultForCalendar(Result searchResult, ProjectModel contextModel, Context context) {
        return searchResult.groupBy("date", "activity_planned", "user", "entity");
    }

    @Override
    void buildTableForReports(ReportTable.Builder tableBuilder, ProjectModel contextModel) {
        tableBuilder.addColumn("project").addColumn("activity").addColumn("issue");
    }

    @Override
    public List<Action> getContextActions(Context context, ProjectModel projectModel) {
        // Returns null unless there is a project and either the taskboard link or planning is
        // enabled; the people panel is added only when the helper returns one.
        if (context.getProject() != null && (context.isGreenHopperEnabled() || context.isPlanningEnabled())) {
            List<Action> actions = Lists.newArrayList();
            if (context.isGreenHopperEnabled()) {
                String greenHopperLink = getHelper().getGreenhopperLink(context, projectModel.getProjectFilter());
                Action greenhopper = new Action(greenHopperLink,
                        "", "tempo.goto.gh.taskboard");
                actions.add(greenhopper);
            }

            if (context.isPlanningEnabled()) {
                Action people = getHelper().getGoToPeoplePanel(context, projectModel.getProjectFilter());
                if (people != null) {
                    actions.add(people);
                }
            }

            return actions;
        }
        return null;
    }

    @Override
    protected List<Actions> getViewsForTimesheet(Context context, ProjectModel projectModel) {
        // Builds the same links as getContextActions and wraps them in one views group; without a
        // project or either feature it falls back to the parent's views.
        if (context.getProject() != null && (context.isGreenHopperEnabled() || context.isPlanningEnabled())) {
            List<Action> actions = Lists.newArrayList();
            if (context.isGreenHopperEnabled()) {
                String greenHopperLink = getHelper().getGreenhopperLink(context, projectModel.getProjectFilter());
                Action greenhopper = new Action(greenHopperLink,
                        "", "tempo.goto.gh.taskboard");
                actions.add(greenhopper);
            }

            if (context.isPlanningEnabled()) {
                Action people = getHelper().getGoToPeoplePanel(context, projectModel.getProjectFilter());
                if (people != null) {
                    actions.add(people);
                }
            }

            List<Actions> views = Lists.newArrayList();
            Actions links = Actions.views(actions, "first aui-first last aui-last");
            views.add(links);
            return views;
        }
        return super.getViews();
    }

    @Override
    public boolean isViewingMultipleUsersView() {
        return true;
    }
}
