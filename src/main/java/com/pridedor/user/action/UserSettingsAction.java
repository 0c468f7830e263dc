package com.pridedor.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.pridedor.TempoServiceFactory;
import com.pridedor.properties.PropertyService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The settings dialog of a user (alias tempoUserSettings, parameter username): shows the user's
 * required hours per day, manager and workflow notifications, and a post of hoursPerDay (blank for
 * the default), manager (a user name) and notifications saves them. Offered, as by
 * users/actions/timesheet, to a team lead for a user of the plug-in.
 */
public class UserSettingsAction extends JiraWebActionSupport {

    private final TempoServiceFactory factory;

    private User user;
    private String errorKey;

    public UserSettingsAction(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public String doDefault() {
        user = factory.getUserManager().getUser(request.getParameter("username"));
        if (!factory.getTeamService().isLead(getLoggedInUser()) || !factory.getTeamService().isTempoUser(user)) {
            return "error";
        }
        if ("POST".equals(request.getMethod())) {
            PropertyService properties = factory.getPropertyService();
            String hours = StringUtils.trimToEmpty(request.getParameter("hoursPerDay"));
            if (hours.length() > 0 && !NumberUtils.isNumber(hours)) {
                errorKey = "tempo.error.invalidTime";
                return "input";
            }
            if (hours.length() == 0) {
                properties.deleteTempoHoursPerDayProperty(user);
            } else {
                properties.setJiraUserProperty(user, "Tempo.hoursPerDay", hours);
            }
            User manager = factory.getUserManager().getUser(StringUtils.trim(request.getParameter("manager")));
            properties.setJiraUserProperty(user, "Tempo.mySupervisor", StringUtils.defaultString(UserCompatibilityHelper.getKeyForUser(manager)));
            properties.setJiraUserProperty(user, "Tempo.workflowNotificationEnabled", request.getParameter("notifications") != null);
        }
        return "input";
    }

    public User getUser() {
        return user;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public TempoServiceFactory getFactory() {
        return factory;
    }
}
