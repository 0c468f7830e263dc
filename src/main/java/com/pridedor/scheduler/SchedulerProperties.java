package com.pridedor.scheduler;

import org.jdom.Element;

/**
 * The scheduler settings: whether the close scheduler is enabled and active, its type
 * ("period", "weekly" or "biweekly"), the reminders and the close timing. Stored as the text of
 * {@link #getXmlElement()} and read back by {@link SchedulerPropertiesImpl#SchedulerPropertiesImpl(String)}.
 */
public interface SchedulerProperties {

    boolean isActive();

    boolean isSchedulerEnabled();

    Element getXmlElement();

    String getType();

    boolean isReminderForAllEnabled();

    boolean isReminderForUncompleteEnabled();

    /**
     * The week day (a Calendar day of week) on which a weekly or biweekly period ends.
     */
    int getWeekday();

    /**
     * The work days registration stays open after the period end.
     */
    int getDaysOpenAfterEnddate();

    /**
     * How many hours before registration closes the uncomplete reminder goes.
     */
    int getHoursSentBeforeCloseTime();

    String getSchedulerName();
}
