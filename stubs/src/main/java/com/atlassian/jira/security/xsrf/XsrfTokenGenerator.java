// Stand-in for the issue tracker host: XSRF tokens, one per session.
package com.atlassian.jira.security.xsrf;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class XsrfTokenGenerator {

    private static final String TOKEN_ATTRIBUTE = "standin.xsrf.token";

    private final SecureRandom random = new SecureRandom();

    /**
     * The session's token, made at random on first use.
     */
    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(TOKEN_ATTRIBUTE);
            if (token == null) {
                token = new BigInteger(160, random).toString(32);
                session.setAttribute(TOKEN_ATTRIBUTE, token);
            }
            return token;
        }
    }
}
