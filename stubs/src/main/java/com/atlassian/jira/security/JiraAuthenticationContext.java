// Stand-in for the issue tracker host: who is signed in.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

public class JiraAuthenticationContext {

    private final I18nHelper i18nHelper = new I18nHelper();
    private volatile User loggedInUser;

    /**
     * The signed-in user; null when anonymous.
     */
    public User getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }
}
