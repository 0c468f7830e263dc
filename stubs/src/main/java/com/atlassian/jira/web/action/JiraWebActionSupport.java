// Stand-in for the issue tracker host: the base of web actions.
package com.atlassian.jira.web.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A web action: the web layer hands it the request, sets the request parameters as bean
 * properties and calls execute() or do&lt;Command&gt;(); a result "redirect:&lt;url&gt;" is followed.
 */
public class JiraWebActionSupport {

    protected final Logger log = Logger.getLogger(getClass());

    protected HttpServletRequest request;

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public User getLoggedInUser() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(JiraAuthenticationContext.class).getLoggedInUser();
    }

    /**
     * The request's locale, or the default one before a request is set.
     */
    public Locale getLocale() {
        return request != null ? request.getLocale() : Locale.getDefault();
    }

    public String getRedirect(String url) {
        return "redirect:" + url;
    }

    public String execute() throws Exception {
        return doExecute();
    }

    protected String doExecute() throws Exception {
        return "success";
    }
}
