// Stand-in for the issue tracker host: a service context.
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext {

    private final User user;
    private final ErrorCollection errorCollection;

    public JiraServiceContextImpl(User user) {
        this(user, new SimpleErrorCollection());
    }

    /**
     * The stand-in's services report their errors in plain text, so the helper is not kept.
     */
    public JiraServiceContextImpl(User user, ErrorCollection errorCollection, I18nHelper i18nHelper) {
        this(user, errorCollection);
    }

    public JiraServiceContextImpl(User user, ErrorCollection errorCollection) {
        this.user = user;
        this.errorCollection = errorCollection;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    @Override
    public User getLoggedInUser() {
        return user;
    }
}
