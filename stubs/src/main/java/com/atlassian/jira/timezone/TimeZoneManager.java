// Stand-in for the issue tracker host: users' time zones.
package com.atlassian.jira.timezone;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;

import java.util.TimeZone;

/**
 * A user's zone is the user property "jira.user.timezone", else the server's.
 */
public class TimeZoneManager {

    public TimeZone getLoggedInUserTimeZone() {
        return getTimeZoneforUser(ComponentAccessor.getOSGiComponentInstanceOfType(JiraAuthenticationContext.class).getLoggedInUser());
    }

    public TimeZone getTimeZoneforUser(User user) {
        if (user != null) {
            String zone = ComponentAccessor.getOSGiComponentInstanceOfType(UserPropertyManager.class).getPropertySet(user).getString("jira.user.timezone");
            if (zone != null) {
                return TimeZone.getTimeZone(zone);
            }
        }
        return TimeZone.getDefault();
    }
}
