package com.pridedor.scheduler;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The data of one reminder e-mail: who gets it, the reminder type, when registration closes,
 * the base URL, when it is sent, and the user's hours (main status plus "BILLING"/"PAY" extra
 * statuses).
 */
public class ReminderModel {

    private final String userFullName;
    private final String reminderType;
    private final Date closingDate;
    private final String baseUrl;
    private final Date reminderDate;
    private ReminderStatusModel reminderStatus;
    private Map extraStatuses;

    public ReminderModel(String userFullName, String reminderType, Date closingDate, String baseUrl, Date reminderDate) {
        this.userFullName = userFullName;
        this.reminderType = reminderType;
        this.closingDate = closingDate;
        this.baseUrl = baseUrl;
        this.reminderDate = reminderDate;
    }

    /**
     * The first word of the display name.
     */
    public String getUserFirstName() {
        return StringUtils.substringBefore(StringUtils.trimToEmpty(userFullName), " ");
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getReminderType() {
        return reminderType;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public ReminderStatusModel getReminderStatus() {
        return reminderStatus;
    }

    public void setReminderStatus(ReminderStatusModel reminderStatus) {
        this.reminderStatus = reminderStatus;
    }

    public Map getExtraStatuses() {
        return extraStatuses;
    }

    public void setExtraStatuses(Map extraStatuses) {
        this.extraStatuses = extraStatuses;
    }
}
