package com.pridedor.view;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoHelper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the board actions. doExecute lets the action proceed only for a logged-in user, and for a
 * team leader where the board requires admin access.
 */
public abstract class TempoWebActionSupport extends JiraWebActionSupport {

    private final TempoServiceFactory factory;
    private final JiraAuthenticationContext authContext;

    protected Context context;

    public TempoWebActionSupport(TempoServiceFactory factory, JiraAuthenticationContext authContext, WebResourceManager webResourceManager) {
        this.factory = factory;
        this.authContext = authContext;
    }

    @Override
    protected String doExecute() throws Exception {
        if (getLoggedInUser() == null || (isRequiresAdminAccess() && !isAdmin())) {
            return "error";
        }
        return super.doExecute();
    }

    /**
     * Boards that only team leaders may open return true.
     */
    public boolean isRequiresAdminAccess() {
        return false;
    }

    /**
     * A team leader may view and act for other users.
     */
    public boolean isTempoLeader() {
        User user = getLoggedInUser();
        return user != null && factory.getTeamService().isLead(user);
    }

    public boolean isAdmin() {
        return isTempoLeader();
    }

    /**
     * The request parameters, name to value; a repeated parameter keeps all its values.
     */
    protected Map<String, Object> makeReportParams() {
        Map<String, Object> params = Maps.newHashMap();
        HttpServletRequest httpRequest = request != null ? request : ExecutingHttpRequest.get();
        if (httpRequest != null) {
            for (Map.Entry<String, String[]> entry : httpRequest.getParameterMap().entrySet()) {
                String[] values = entry.getValue();
                params.put(entry.getKey(), values.length == 1 ? values[0] : values);
            }
        }
        return params;
    }

    public TempoServiceFactory getFactory() {
        return factory;
    }

    public JiraAuthenticationContext getJiraAuthenticationContext() {
        return authContext;
    }

    public Context getContext() {
        return context;
    }

    public TempoViewHelper getHelper() {
        return factory.getViewHelper();
    }

    public TempoHelper getTempoHelper() {
        return factory.getTempoHelper();
    }
}
