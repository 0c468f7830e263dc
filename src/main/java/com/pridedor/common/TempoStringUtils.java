package com.pridedor.common;

import com.atlassian.jira.util.ErrorCollection;

public class TempoStringUtils {

    /**
     * One line naming the user and every collected error message.
     */
    public static String createErrorMsgString(String userName, ErrorCollection errors) {
        StringBuilder message = new StringBuilder("Errors for user ").append(userName).append(':');
        for (String errorMessage : errors.getErrorMessages()) {
            message.append(' ').append(errorMessage);
        }
        return message.toString();
    }
}
