package com.pridedor.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.pridedor.TempoServiceFactory;
import com.pridedor.properties.PropertyService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The settings dialog of a user (alias tempoUserSettings, parameter username): shows the user's
 * required hours per day, manager and workflow notifications, and a post of hoursPerDay (blank for
 * the default), manager (a user name) and notifications saves them. For an admin.
 */
public class UserSettingsAction extends UserDialogAction {

    public UserSettingsAction(TempoServiceFactory factory) {
        super(factory);
    }

    public String doDefault() {
        if (!isAdminForUser()) {
            return "error";
        }
        if (isPost()) {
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
}
