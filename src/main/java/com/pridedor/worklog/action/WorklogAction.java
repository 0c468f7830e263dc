/*
 * Base web action for worklog pages. doDefault reads the "key" and "id" request parameters and
 * looks up the issue and worklog through the service factory. Only when both are found does it
 * take the form from the subclass's getActionForm and record the worklog start date. The getters
 * expose these values to the page, with the user name HTML-escaped and the date formatted, or
 * empty when unset.
 */
package com.pridedor.worklog.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.web.action.IssueActionSupport;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.view.api.IsJira6;
import com.pridedor.view.TempoForm;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Common base to work on Worklogs, i.e. edit and create worklogs for example.
 */
public abstract class WorklogAction extends IssueActionSupport {

    protected static final String REST_PATH = "/rest/tempo-rest/1.0/worklogs/";

    private TempoServiceFactory factory = null;

    private Issue issue = null;
    private Date worklogDate = null;
    private TempoForm form;
    private Worklog worklog;


    public WorklogAction(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public abstract TempoForm getActionForm();

    /**
     * Returns "error" without a logged-in user, otherwise "input" even when nothing is found.
     * Issue and date are reset first, so a blank key leaves the issue null rather than a value
     * from an earlier call.
     */
    public String doDefault() {
        // make sure user is logged in
        if (getUser() == null)
            return "error";

        String issueKey = request.getParameter("key");
        String worklogId = request.getParameter("id");

        issue = null;
        worklogDate = null;

        if (!StringUtils.isBlank(issueKey))
            issue = factory.getIssueManager().getIssueObject(issueKey);

        // NumberUtils.isDigits is false for null, empty or non-digit ids, so these give no worklog
        // instead of a parse error.
        worklog = NumberUtils.isDigits(worklogId) ? factory.getWorklogManager().getById(Long.valueOf(worklogId)) : null;
        
        if ((issue != null) && (worklog != null)) {
            form = getActionForm();
            worklogDate = worklog.getStartDate();
        }

        return "input";
    }

    @Override
    protected String doExecute() throws Exception {
        return super.doExecute();
    }

    // GET METHODS FOR JSPS TO DISPLAY VALUES
    public User getUser() {
        return factory.getAuthContext().getLoggedInUser();
    }

    public String getUserName() {
        // Returns the name HTML-escaped, so "<" becomes "&lt;".
        return StringEscapeUtils.escapeHtml(getUser().getName());
    }

    public TempoForm getForm() {
        return this.form;
    }
    
    public Issue getIssue()
    {
    	return issue;
    }

    /**
     * Returns the empty string unless doDefault found both the issue and the worklog.
     */
    public String getWorklogDate() {
        if (worklogDate != null)
            return factory.getLocalizationService().formatDefault(worklogDate);
        else
            return "";
    }

	public Worklog getWorklog() {
		return worklog;
	}

    public TempoServiceFactory getFactory() {
        return factory;
    }

    public boolean isJira6() {
        return IsJira6.isThisJira6();
    }

}
