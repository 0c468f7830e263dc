// Stand-in for the issue tracker host: who calls a host service, and where its errors go.
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext {

    ErrorCollection getErrorCollection();

    User getLoggedInUser();
}
