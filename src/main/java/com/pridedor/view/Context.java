package com.pridedor.view;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Period;
import com.pridedor.team.api.Team;

import is.origo.jira.plugin.admin.configuration.model.WorklogAttribute;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The state of one board request: the logged-in user, the user being viewed, the admin flag, the
 * period, the selected project, version, component and team, the request parameters and the
 * user's preferences.
 */
public class Context {

    private final TempoServiceFactory factory;
    private final User user;
    private final User viewUser;
    private final boolean admin;
    private final Map<String, Object> params;
    private final UserPreferences prefs;
    private final List<Team> userTeams;

    private Period period;
    private Project project;
    private List<Project> projects = Lists.newArrayList();
    private Version version;
    private List<Version> versions = Lists.newArrayList();
    private ProjectComponent component;
    private List<ProjectComponent> components = Lists.newArrayList();
    private List<WorklogAttribute> worklogAttributes = Lists.newArrayList();
    private ContextModel model;
    private boolean expenditureKeyEnabled = true;
    private boolean planningEnabled;
    private boolean greenHopperEnabled;
    private boolean upgradeGracePeriodValid;
    private int numberOfGracePeriodDaysRemaining;
    private boolean userCanPlanTime;
    private boolean adminCanLogWork;
    private boolean editEnabled;
    private boolean multiPeriod;

    /**
     * The context of one user's own data, with no request behind it.
     */
    public Context(TempoServiceFactory factory, User user) {
        this(factory, user, false, null, Maps.<String, Object>newHashMap(), null, Lists.<Team>newArrayList());
    }

    /**
     * Only an admin may view another user, named by the "userId" parameter; anyone else views
     * their own data. The fourth argument is unused.
     */
    public Context(TempoServiceFactory factory, User user, boolean admin, Object unused, Map<String, Object> params, UserPreferences prefs, List<Team> userTeams) {
        this.factory = factory;
        this.user = user;
        this.admin = admin;
        this.params = params;
        this.prefs = prefs;
        this.userTeams = userTeams;
        this.viewUser = admin ? factory.getViewHelper().getViewUser(get("userId"), user) : user;
    }

    public TempoServiceFactory getFactory() {
        return factory;
    }

    /**
     * The raw request parameter (the first value of a repeated one), or null.
     */
    public String get(String name) {
        Object value = params.get(name);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return (String) value;
    }

    public String getParamOrPreference(String name, String defaultValue) {
        return getParamOrPreference(name, name, defaultValue);
    }

    /**
     * The request parameter paramName, which is then saved as the preference preferenceKey; else
     * the saved preference; else defaultValue.
     */
    public String getParamOrPreference(String paramName, String preferenceKey, String defaultValue) {
        String value = get(paramName);
        if (prefs == null) {
            return StringUtils.isBlank(value) ? defaultValue : value;
        }
        return prefs.getPreference(StringUtils.isBlank(value) ? null : value, preferenceKey, defaultValue);
    }

    /**
     * An unchecked box sends no parameter, so this is "false" when neither is set.
     */
    public String getParamOrPreferenceCheckbox(String name) {
        return getParamOrPreference(name, "false");
    }

    /**
     * The parameter or preference as a number; defaultValue (-1 when null) when it is missing or not
     * a number.
     */
    public long getParamOrPreferenceLong(String name, Long defaultValue) {
        long fallback = defaultValue == null ? -1L : defaultValue;
        String value = getParamOrPreference(name, null);
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public User getUser() {
        return user;
    }

    public User getViewUser() {
        return viewUser;
    }

    public boolean isViewingOtherUser() {
        return !viewUser.getName().equals(user.getName());
    }

    public boolean isAdmin() {
        return admin;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public List<Version> getVersions() {
        return versions;
    }

    public void setVersions(List<Version> versions) {
        this.versions = versions;
    }

    public ProjectComponent getComponent() {
        return component;
    }

    public void setComponent(ProjectComponent component) {
        this.component = component;
    }

    public List<ProjectComponent> getComponents() {
        return components;
    }

    public void setComponents(List<ProjectComponent> components) {
        this.components = components;
    }

    /**
     * The teams the user leads.
     */
    public List<Team> getTeams() {
        return userTeams;
    }

    /**
     * The team named by the "team" parameter or preference among the teams the user leads, else the
     * first of them; null when the user leads none.
     */
    public Team getTeam() {
        if (userTeams.isEmpty()) {
            return null;
        }
        long teamId = getParamOrPreferenceLong("team", null);
        for (Team team : userTeams) {
            if (team.getId() == teamId) {
                return team;
            }
        }
        return userTeams.get(0);
    }

    public List<WorklogAttribute> getWorklogAttributes() {
        return worklogAttributes;
    }

    public void setWorklogAttributes(List<WorklogAttribute> worklogAttributes) {
        this.worklogAttributes = worklogAttributes;
    }

    public void setModel(ContextModel model) {
        this.model = model;
    }

    /**
     * Whether worklogs are checked for an account; off without an account custom field.
     */
    public boolean isExpenditureKeyEnabled() {
        return expenditureKeyEnabled;
    }

    public void setExpenditureKeyEnabled(boolean expenditureKeyEnabled) {
        this.expenditureKeyEnabled = expenditureKeyEnabled;
    }

    public boolean isPlanningEnabled() {
        return planningEnabled;
    }

    public void setPlanningEnabled(boolean planningEnabled) {
        this.planningEnabled = planningEnabled;
    }

    public boolean isGreenHopperEnabled() {
        return greenHopperEnabled;
    }

    public void setGreenHopperEnabled(boolean greenHopperEnabled) {
        this.greenHopperEnabled = greenHopperEnabled;
    }

    public boolean isUpgradeGracePeriodValid() {
        return upgradeGracePeriodValid;
    }

    public void setUpgradeGracePeriodValid(boolean upgradeGracePeriodValid) {
        this.upgradeGracePeriodValid = upgradeGracePeriodValid;
    }

    public void setNumberOfGracePeriodDaysRemaining(int numberOfGracePeriodDaysRemaining) {
        this.numberOfGracePeriodDaysRemaining = numberOfGracePeriodDaysRemaining;
    }

    public boolean isUserCanPlanTime() {
        return userCanPlanTime;
    }

    public void setUserCanPlanTime(boolean userCanPlanTime) {
        this.userCanPlanTime = userCanPlanTime;
    }

    public void setAdminCanLogWork(boolean adminCanLogWork) {
        this.adminCanLogWork = adminCanLogWork;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    public void setMultiPeriod(boolean multiPeriod) {
        this.multiPeriod = multiPeriod;
    }
}
