package com.pridedor.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.pridedor.TempoServiceFactory;
import com.pridedor.view.TempoDialogAction;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Base of the dialogs for one user (parameter username): the user, and whether the signed-in user
 * is an admin (leads a team), who may act for any user.
 */
public abstract class UserDialogAction extends TempoDialogAction {

    protected User user;

    protected UserDialogAction(TempoServiceFactory factory) {
        super(factory);
    }

    /**
     * Reads the user and answers whether the signed-in user is an admin.
     */
    protected boolean isAdminForUser() {
        user = factory.getUserManager().getUser(request.getParameter("username"));
        return user != null && getLoggedInUser() != null && factory.getTeamService().isLead(getLoggedInUser());
    }

    public User getUser() {
        return user;
    }

    /**
     * The user's display name, HTML-escaped.
     */
    public String getDisplayNameHtml() {
        return StringEscapeUtils.escapeHtml(user.getDisplayName());
    }
}
