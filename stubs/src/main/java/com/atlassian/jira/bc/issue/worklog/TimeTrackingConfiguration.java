// Stand-in for the issue tracker host: the time tracking settings.
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.math.BigDecimal;

public class TimeTrackingConfiguration {

    /**
     * The application property "jira.timetracking.hours.per.day".
     */
    public BigDecimal getHoursPerDay() {
        return new BigDecimal(ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class)
                .getDefaultBackedString("jira.timetracking.hours.per.day"));
    }
}
