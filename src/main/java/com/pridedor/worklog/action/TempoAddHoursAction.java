package com.pridedor.worklog.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.action.IssueActionSupport;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.view.Context;
import com.pridedor.view.TempoForm;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The log-work dialog of one issue (alias TempoAddHours): the request parameters id (the issue's
 * id), user (a user name, else the signed-in user) and date (yyyy-MM-dd, else today). It shows the
 * board's issue form with that issue as the only choice.
 */
public class TempoAddHoursAction extends IssueActionSupport {

    private final TempoServiceFactory factory;

    private TempoForm form;
    private Issue issue;
    private User user;
    private String date;

    public TempoAddHoursAction(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public String doDefault() {
        String userName = request.getParameter("user");
        user = StringUtils.isBlank(userName) ? getLoggedInUser() : factory.getUserManager().getUser(userName);
        issue = factory.getIssueManager().getIssueObject(NumberUtils.toLong(request.getParameter("id"), -1));
        if (getLoggedInUser() == null || user == null || issue == null) {
            return "error";
        }
        LocalizationService localization = factory.getLocalizationService();
        Date day = localization.parseInternal(request.getParameter("date"));
        date = localization.formatDefault(day.getTime() == 0L ? localization.getUsersToday() : day, factory.getGlobalConfig().isLogWorkWithStartTime());
        form = factory.getViewHelper().getWorklogPanelForms(new Context(factory, getLoggedInUser())).get(0);
        return "input";
    }

    /**
     * The issues the form offers: the one issue.
     */
    public List<Issue> getPanelIssues(TempoForm form) {
        return Lists.newArrayList(issue);
    }

    public TempoForm getForm() {
        return form;
    }

    public User getUser() {
        return user;
    }

    public String getDate() {
        return date;
    }

    /**
     * The page the dialog was opened from (the Referer), escaped for a script string; null when none.
     */
    public String getRefererJs() {
        return StringEscapeUtils.escapeJavaScript(request.getHeader("Referer"));
    }

    public TempoServiceFactory getFactory() {
        return factory;
    }
}
