package com.pridedor.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.pridedor.TempoServiceFactory;
import com.pridedor.view.TempoDialogAction;

/**
 * Base of the dialogs for one user (parameter username): the user, and whether the signed-in user
 * leads a team of theirs.
 */
public abstract class UserDialogAction extends TempoDialogAction {

    protected User user;

    protected UserDialogAction(TempoServiceFactory factory) {
        super(factory);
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
}
