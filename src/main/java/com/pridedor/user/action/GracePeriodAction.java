package com.pridedor.user.action;

import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.pridedor.TempoServiceFactory;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.scheduler.GracePeriodModel;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Date;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * The grace-period dialog of a user (alias tempoGracePeriod, parameter username): shows the user's
 * grace period, and a post of fromDate, toDate and openUntil grants a new one. For an admin while
 * the close scheduler is on.
 */
public class GracePeriodAction extends UserDialogAction {

    public GracePeriodAction(TempoServiceFactory factory) {
        super(factory);
    }

    public String doDefault() throws GenericEntityException {
        TempoSchedulerService scheduler = factory.getSchedulerService();
        if (!isAdminForUser() || !scheduler.isCloseSchedulerEnabled()) {
            return "error";
        }
        if (isPost()) {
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
}
