package com.pridedor.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.pridedor.TempoServiceFactory;

/**
 * Base of the dialogs a lead of the user's team opens for the user (parameter username): the
 * user, and the message that refuses a post.
 */
public abstract class UserDialogAction extends JiraWebActionSupport {

    protected final TempoServiceFactory factory;

    protected User user;
    protected String errorKey;

    protected UserDialogAction(TempoServiceFactory factory) {
        this.factory = factory;
    }

    /**
     * Reads the user and answers whether the signed-in user leads a team of theirs.
     */
    protected boolean isLeadOfUser() {
        user = factory.getUserManager().getUser(request.getParameter("username"));
        return user != null && getLoggedInUser() != null && factory.getTeamService().isMemberInTeamForLead(user, getLoggedInUser());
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
