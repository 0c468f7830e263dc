// Stand-in for the issue tracker host: a failed search.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
