package com.pridedor.core.view.api;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import org.apache.commons.lang.StringUtils;

/**
 * Tells the host's major version 6 apart from older ones, by the application property
 * "jira.version".
 */
public class IsJira6 {

    public static boolean isThisJira6() {
        ApplicationProperties properties = ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        return properties != null && StringUtils.startsWith(properties.getString("jira.version"), "6");
    }
}
