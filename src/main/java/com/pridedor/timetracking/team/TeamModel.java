package com.pridedor.timetracking.team;

import com.pridedor.team.api.Team;
import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;

/**
 * The team board: the members of a team the user leads, with their required hours, progress and
 * timesheet workflow status.
 */
public class TeamModel extends ContextModel {

    private final Team team;
    private boolean timesheetWorkflowEnabled;
    private boolean showWorkflowActions;
    private boolean closeSchedulerEnabled;

    public TeamModel(Context context) {
        super(context);
        this.team = context.getTeam();
    }

    @Override
    public String getAlias() {
        return "TempoTeamBoard";
    }

    @Override
    public String getHeader() {
        return team == null ? getText("tempo.teams.team") : team.getName();
    }

    @Override
    public String getNavigationHtml() {
        return team == null ? "" : navigationParam("team", team.getId());
    }

    @Override
    public String getSubType() {
        return "tempo.teams.team";
    }

    /**
     * The team shown; null when the user leads no team.
     */
    public Team getTeam() {
        return team;
    }

    public boolean isTimesheetWorkflowEnabled() {
        return timesheetWorkflowEnabled;
    }

    public void setTimesheetWorkflowEnabled(boolean timesheetWorkflowEnabled) {
        this.timesheetWorkflowEnabled = timesheetWorkflowEnabled;
    }

    /**
     * Whether the shown period matches the timesheet workflow's type, so each member's status shows.
     */
    public boolean isShowWorkflowActions() {
        return showWorkflowActions;
    }

    public void setShowWorkflowActions(boolean showWorkflowActions) {
        this.showWorkflowActions = showWorkflowActions;
    }

    public void setCloseSchedulerEnabled(boolean closeSchedulerEnabled) {
        this.closeSchedulerEnabled = closeSchedulerEnabled;
    }
}
