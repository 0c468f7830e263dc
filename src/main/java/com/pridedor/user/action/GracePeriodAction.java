package com.pridedor.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.pridedor.TempoServiceFactory;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.scheduler.GracePeriodModel;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Date;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * The grace-period dialog of a user (alias tempoGracePeriod, parameter username): shows the user's
 * grace period, and a post of fromDate, toDate and openUntil grants a new one. Offered, as by
 * users/actions/timesheet, to a team lead for a user of the plug-in while the close scheduler is on.
 */
public class GracePeriodAction extends JiraWebActionSupport {

    private final TempoServiceFactory factory;

    private User user;
    private String errorKey;

    public GracePeriodAction(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public String doDefault() throws GenericEntityException {
        user = factory.getUserManager().getUser(request.getParameter("username"));
        TempoSchedulerService scheduler = factory.getSchedulerService();
        if (!factory.getTeamService().isLead(getLoggedInUser()) || !factory.getTeamService().isTempoUser(user) || !scheduler.isCloseSchedulerEnabled()) {
            return "error";
        }
        if ("POST".equals(request.getMethod())) {
            LocalizationService localization = factory.getLocalizationService();
            Date from = localization.parseDefault(request.getParameter("fromDate"));
            Date to = localization.parseDefault(request.getParameter("toDate"));
            Date openUntil = localization.parseDefault(request.getParameter("openUntil"));
            if (from.getTime() == 0L || to.getTime() == 0L || openUntil.getTime() == 0L) {
                errorKey = "tempo.error.invalidDate";
            } else {
                scheduler.addGracePeriod(new GracePeriodModel(UserCompatibilityHelper.getKeyForUser(user), from, to, openUntil));
            }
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
