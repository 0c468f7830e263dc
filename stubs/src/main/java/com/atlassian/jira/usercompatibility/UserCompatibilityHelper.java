// Stand-in for the issue tracker host: maps users to their stable keys and back.
package com.atlassian.jira.usercompatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

public class UserCompatibilityHelper {

    public static String getKeyForUser(User user) {
        return user == null ? null : user.getKey();
    }

    /**
     * The user whose key this is; null when the key resolves to no user (including "").
     */
    public static User getUserForKey(String key) {
        for (User user : ComponentAccessor.getOSGiComponentInstanceOfType(UserManager.class).getUsers()) {
            if (user.getKey().equals(key)) {
                return user;
            }
        }
        return null;
    }
}
