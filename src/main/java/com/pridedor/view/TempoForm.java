/*
 * Holds one dialog panel's fixed identity and its display flags. The title key and action path are
 * set once by the constructor. The flags and the activity list can be set afterwards, in any
 * order. Every flag starts false and the list starts null until its setter is called, so a panel
 * shows only the fields a caller turns on. The getters give the page the title, the path and the
 * picker flags.
 */
package com.pridedor.view;

import com.pridedor.core.tql.ActivityCell;

import java.util.List;

/**
 * One panel of the log-work or plan dialog: an i18n title, the REST path the panel posts to and
 * plain flags saying which fields the panel shows.
 */
public class TempoForm {

    /**
     * An i18n key such as "tempo.actions.move" or "tempo.actions.split", which
     * TempoWorklogFormAction picks from the "formtype" parameter.
     */
    private final String titleKey;
    /**
     * TempoWorklogFormAction builds this as REST_PATH, then the issue key, "/", the worklog id and
     * "/". For issue ABC-1 and worklog 7 that gives REST_PATH + "ABC-1/7/".
     */
    private final String actionPath;
    /**
     * Null until setActivities is called. The setter stores the caller's list itself, so later
     * changes to that list show through here.
     */
    private List<ActivityCell> activities;
    /**
     * Like every flag below, this one is false by Java default until its setter sets it.
     */
    private boolean allIssuesPicker;
    private boolean estimate;
    private boolean billedHours;
    private boolean internalIssuePicker;
    private boolean assignedIssuePicker;
    private boolean watchedIssuePicker;
    private boolean subTaskSelect;
    private boolean filterIssuePicker;
    private boolean issuePlanning;
    private boolean versionSelect;
    private boolean componentSelect;
    private boolean projectSelect;
    private boolean showWorklogsAttributes;
    private boolean availability;
    private boolean planningForm;

    /**
     * Sets only the title and path; all flags stay false and activities stays null.
     */
    public TempoForm(String titleKey, String actionPath) {
        this.titleKey = titleKey;
        this.actionPath = actionPath;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getActionPath() {
        return actionPath;
    }

    public boolean isEstimate() {
        return estimate;
    }

    public boolean isBilledHours() {
        return billedHours;
    }

    public boolean isInternalIssuePicker() {
        return internalIssuePicker;
    }

    public boolean isAssignedIssuePicker() {
        return assignedIssuePicker;
    }

    public boolean isWatchedIssuePicker() {
        return watchedIssuePicker;
    }

    public boolean isSubTaskSelect() {
        return subTaskSelect;
    }

    public boolean isFilterIssuePicker() {
        return filterIssuePicker;
    }

    public void setActivities(List<ActivityCell> activities) {
        this.activities = activities;
    }

    public void setAllIssuesPicker(boolean allIssuesPicker) {
        this.allIssuesPicker = allIssuesPicker;
    }

    public void setEstimate(boolean estimate) {
        this.estimate = estimate;
    }

    public void setBilledHours(boolean billedHours) {
        this.billedHours = billedHours;
    }

    public void setInternalIssuePicker(boolean internalIssuePicker) {
        this.internalIssuePicker = internalIssuePicker;
    }

    public void setAssignedIssuePicker(boolean assignedIssuePicker) {
        this.assignedIssuePicker = assignedIssuePicker;
    }

    public void setWatchedIssuePicker(boolean watchedIssuePicker) {
        this.watchedIssuePicker = watchedIssuePicker;
    }

    public void setSubTaskSelect(boolean subTaskSelect) {
        this.subTaskSelect = subTaskSelect;
    }

    public void setFilterIssuePicker(boolean filterIssuePicker) {
        this.filterIssuePicker = filterIssuePicker;
    }

    public void setIssuePlanning(boolean issuePlanning) {
        this.issuePlanning = issuePlanning;
    }

    public void setVersionSelect(boolean versionSelect) {
        this.versionSelect = versionSelect;
    }

    public void setComponentSelect(boolean componentSelect) {
        this.componentSelect = componentSelect;
    }

    public void setProjectSelect(boolean projectSelect) {
        this.projectSelect = projectSelect;
    }

    public void setShowWorklogsAttributes(boolean showWorklogsAttributes) {
        this.showWorklogsAttributes = showWorklogsAttributes;
    }

    public void setAvailability(boolean availability) {
        this.availability = availability;
    }

    public void setPlanningForm(boolean planningForm) {
        this.planningForm = planningForm;
    }
}
