/*
 * Drives the team board, which requires admin access. The query covers the team, includes users
 * with no worklogs, highlights missing time and calculates progress. buildQuery also writes the
 * workflow flags into the team model, so it must run before anything reads them. The timesheet
 * grouping then rolls each user's required time up into board totals.
 */
package com.pridedor.view.board;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.core.tql.UserResult;
import com.pridedor.report.ReportTable;
import com.pridedor.timetracking.team.TeamModel;
import com.pridedor.view.Context;

public class TeamViewAction extends TempoViewAction<TeamModel> {

    public TeamViewAction(TempoServiceFactory factory, JiraAuthenticationContext jiraAuthenticationContext, WebResourceManager webResourceManager) {
        super(factory, jiraAuthenticationContext, webResourceManager);
    }

    @Override
    protected Query buildQuery(Query query, Context context, TeamModel teamModel) {
        query.whereTeam(context.getTeam());
        query.highlightMissing(true);
        query.calculateProgress(true);
        query.includeEmptyUsers(true);
        boolean timesheetWorkflowEnabled = getFactory().getTimesheetService().isTimesheetWorkflowEnabled();
        // Status is shown in month view when the workflow uses the period type, or in week view
        // when it uses the week type; for example, week view with a period-type workflow shows
        // none. Workflow data is calculated only when both this and the global workflow setting
        // are true.
        boolean showTimesheetStatus = (getPeriod().isMonthView() && getFactory().getTimesheetService().isTimesheetWorkflowPeriodType())
                || (getPeriod().isWeekView() && getFactory().getTimesheetService().isTimesheetWorkflowWeekType());
        teamModel.setTimesheetWorkflowEnabled(timesheetWorkflowEnabled);
        teamModel.setShowWorkflowActions(showTimesheetStatus);
        query.calculateTimesheetWorkflow(timesheetWorkflowEnabled && showTimesheetStatus);
        return query;
    }

    @Override
    TeamModel getContextModel(Context context) {
        TeamModel teamModel = new TeamModel(context);
        // The close-scheduler setting is copied into the model when the model is created.
        boolean closeSchedulerEnabled = getFactory().getSchedulerService().isCloseSchedulerEnabled();
        teamModel.setCloseSchedulerEnabled(closeSchedulerEnabled);
        return teamModel;
    }

    @Override
    protected GroupResult groupResultForTimesheet(Result searchResult, TeamModel teamModel, Context context) {
        GroupResult groupResult = searchResult.groupBy("user", "activity");

        long totalRequired = 0;
        long totalRequiredToday = 0;
        // Sums required and required-today over all users (required values of 100 and 50 give a
        // board total of 150) and replaces each user's total with their progress value.
        for (UserResult userResult : groupResult.getUserResults()) {
            totalRequiredToday += userResult.getRequiredToday();
            totalRequired += userResult.getRequired();
            userResult.setTotal(userResult.getProgress());
        }

        groupResult.setRequired(totalRequired);
        groupResult.setRequiredToday(totalRequiredToday);

        return groupResult;
    }

    @Override
    public boolean isViewingMultipleUsersView() {
        return true;
    }

    @Override
    GroupResult groupResultForCalendar(Result searchResult, TeamModel contextModel, Context context) {
        return searchResult.groupBy("date", "activity_planned", "user", "entity");
    }

    @Override
    GroupResult groupResultForReport(Result searchResult, TeamModel contextModel, Context context) {
        return searchResult.groupBy("author", "activity", "issue","worklog");
    }

    @Override
    void buildTableForReports(ReportTable.Builder tableBuilder, TeamModel contextModel) {
        tableBuilder.addColumn("author").addColumn("activity").addColumn("issue");
    }

    @Override
    public boolean isRequiresAdminAccess() {
        return true;
    }
}
