// Stand-in for the issue tracker host: the errors a host service reports.
package com.atlassian.jira.util;

import java.util.Collection;

public interface ErrorCollection {

    boolean hasAnyErrors();

    void addErrorMessage(String message);

    Collection<String> getErrorMessages();
}
