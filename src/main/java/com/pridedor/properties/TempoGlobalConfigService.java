/*
 * Declares read-only access to the plug-in's global settings. These are boolean switches for
 * planning, logging and billing rules, numeric limits on hours per day and days into the future,
 * and string values such as the base URL, week and pay-period start and expiration dates. No
 * member changes a setting.
 */
package com.pridedor.properties;

import java.util.Date;

/**
 * The global settings of the plug-in, implemented by TempoGlobalConfigImpl.
 */
public interface TempoGlobalConfigService {

    boolean isPlanningEnabled();

    boolean isPlanWorkflowEnabled();

    boolean isUserCanPlanTime();

    boolean isAdminCanLogWork();

    boolean isAdminCanChangeBilledHours();

    boolean isUserCanChangeBilledHours();

    boolean isRemainingEstimateOptional();

    boolean isDescriptionOptional();

    boolean isNoParentIssueLogging();

    boolean isLogWorkWithStartTime();

    boolean isAllowLoggingOnClosedBillingKey();

    boolean isAllowLoggingOnNotEditableIssue();

    int getMaxHoursPerDayPerUser();

    int getNumberOfDaysAllowedIntoFuture();

    /**
     * The only member that takes an argument; every other member returns a value without input.
     */
    boolean isDateTooFarIntoFuture(Date date);

    String getBillingValidationExpression();

    boolean isExportBilledHours();

    boolean isTempoViewOtherUsersRoleSet();

    /**
     * A primitive long, so no role can be expressed as null here.
     */
    long getDefaultNewWorklogsRole();

    String getBaseURL();

    String getStaffIdProperty();

    boolean isAllowWatchedIssues();

    String getAccountCustomFieldId();

    boolean isBillingkeyWorkflowEnabled();

    boolean showUsersAccountDetails();

    String getTempoTrialExpirationDate();

    String getTempoGPExpirationDate();

    String getWeekStart();

    String getPayPeriodStart();

    boolean isTimesheetWorkflowEnabled();

    String getTimesheetWorkflowViewType();
}
