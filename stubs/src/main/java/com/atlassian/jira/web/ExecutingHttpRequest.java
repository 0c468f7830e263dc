// Stand-in for the issue tracker host: the request the current thread serves.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

public class ExecutingHttpRequest {

    private static final ThreadLocal<HttpServletRequest> current = new ThreadLocal<HttpServletRequest>();

    /**
     * The request bound to this thread; null when none.
     */
    public static HttpServletRequest get() {
        return current.get();
    }

    /**
     * Binds the request to this thread; null unbinds it.
     */
    public static void set(HttpServletRequest request) {
        if (request == null) {
            current.remove();
        } else {
            current.set(request);
        }
    }
}
