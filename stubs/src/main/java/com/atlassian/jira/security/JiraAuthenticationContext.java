// Stand-in for the issue tracker host: who is signed in.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

public class JiraAuthenticationContext {

    private final I18nHelper i18nHelper = new I18nHelper();
    private final ThreadLocal<User> loggedInUser = new ThreadLocal<User>();

    /**
     * The user signed in for the request this thread serves; null when anonymous.
     */
    public User getLoggedInUser() {
        return loggedInUser.get();
    }

    /**
     * Signs the user in for this thread; null signs out.
     */
    public void setLoggedInUser(User user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }
}
