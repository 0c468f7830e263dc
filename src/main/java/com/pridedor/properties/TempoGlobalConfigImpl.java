/*
 * Keeps the plugin's global settings as strings in one Jira plugin-settings namespace, opened in
 * the constructor, and exposes them as typed getters and setters. Private helpers turn each stored
 * string into a boolean, int, long or string and fall back to a per-key default when the key is
 * absent. Some values are read from Jira's application properties instead (base URL, logo path,
 * date and watching options). Others are derived from both sources: default PDF URLs, the exported
 * custom-field map via CustomFieldManager, and the future-date check via the logged-in user's time
 * zone.
 */
package com.pridedor.properties;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import is.origo.jira.plugin.common.CommonModel;
import is.origo.jira.service.TempoIPAddressUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class TempoGlobalConfigImpl implements TempoGlobalConfigService  {

    /**
     * Used only to record a parse failure in getExportCustomFieldIds; no other method logs.
     */
    private static final Log log = LogFactory.getLog(TempoGlobalConfigImpl.class);

    /**
     * Storage keys shared by each flag's getter and setter; other settings use inline literals
     * instead. Changing a key string leaves any value stored under the old key unread, so the
     * getter silently returns its default again.
     */
    private static final String PROP_TEMPO_CONFIG_PLANNING_USER = "Tempo.Planning.Enabled.User";
    private static final String PROP_TEMPO_CONFIG_TIMESHEET_WORKFLOW_ENABLED = "Tempo.TimesheetWorkflowEnabled";

    private static final String PROP_TEMPO_CONFIG_PLANNING_ENABLED = "Tempo.Planning.Enabled";

    private static final String PROP_TEMPO_CONFIG_MANUAL_ACCOUNT_ENABLED = "Tempo.BillingkeyManualEnabled";

    private static final String PROP_TEMPO_CONFIG_ADMIN_CAN_LOG_WORK  = "Tempo.AdminCanLogWork";
    private static final String PROP_TEMPO_CONFIG_ADMIN_CAN_CHANGE_BILLED_HOURS  = "Tempo.AdminCanChangeBilledHours";
    private static final String PROP_TEMPO_CONFIG_USER_CAN_CHANGE_BILLED_HOURS  = "Tempo.UserCanChangeBilledHours";
    private static final String PROP_TEMPO_CONFIG_REMAINING_ESTIMATE_OPTIONAL  = "Tempo.RemainingEstimateOptional";
    private static final String PROP_TEMPO_CONFIG_DESCRIPTION_OPTIONAL = "Tempo.DescriptionOptional";
    private static final String PROP_TEMPO_CONFIG_NO_PARENT_ISSUE_LOGGING = "Tempo.NoParentIssueLogging";
    private static final String PROP_TEMPO_CONFIG_BILLINGKEY_WORKFLOW_ENABLED = "Tempo.BillingkeyWorkflowEnabled";

    private static final String PROP_TEMPO_CONFIG_ALLOW_LOGGING_ON_CLOSED_BILLING_KEY = "Tempo.AllowLoggingOnClosedBillingKey";
    private static final String PROP_TEMPO_CONFIG_LOG_WORK_WITH_START_TIME = "Tempo.LogWorkWithStartTime";

    private static final String PROP_TEMPO_CONFIG_ALLOW_LOGGING_ON_NOT_EDITABLE_ISSUE = "Tempo.AllowLoggingOnNotEditableIssue";

    private static final String PROP_TEMPO_CONFIG_MAX_HOURS_PER_DAY_PER_USER = "Tempo.MaxHoursPerDayPerUser";
    private static final String PROP_TEMPO_CONFIG_NUMBER_OF_DAYS_ALLOWED_INTO_FUTURE = "Tempo.NumberOfDaysAllowedIntoFuture";

    private static final String PROP_TEMPO_CONFIG_TIMESHEET_WORKFLOW_VIEW_TYPE = "Tempo.TimesheetWorkflowViewType";

    private static final String PROP_TEMPO_CONFIG_TEMPO_VIEW_OTHER_USERS_ROLE = "Tempo.TempoViewOtherUsersRole";
    private static final String PROP_TEMPO_CONFIG_DEFAULT_NEW_WORKLOGS_ROLE = "Tempo.DefaultNewWorklogsRole";

    private static final String PROP_TEMPO_CONFIG_CLEAR_ACCOUNT_ON_MOVE_ISSUE = "Tempo.ClearAccountOnMoveIssue";


    /**
     * The single backing store for every plugin setting in this class; all writes put Strings, and
     * all reads cast the stored object back to String.
     */
    private final PluginSettings tempoConfig;

    /**
     * Read-only source for Jira-wide values (base URL, logo path, options); nothing here writes to
     * it.
     */
    private final ApplicationProperties properties;
    private final CustomFieldManager customFieldManager;
    private final TimeZoneManager timeZoneManager;

    public TempoGlobalConfigImpl(PluginSettingsFactory pluginSettingsFactory, ApplicationProperties properties,
                             CustomFieldManager customFieldManager, TimeZoneManager timeZoneManager) {

        // Every get and put in this class goes to the settings object created for this namespace
        // key, so all keys live side by side inside it.
        this.tempoConfig = pluginSettingsFactory.createSettingsForKey("Tempo.Config");
        this.properties = properties;
        this.customFieldManager = customFieldManager;
        this.timeZoneManager = timeZoneManager;
    }

    public boolean isPdfExportEnabled() {
        return getBooleanConfig("Tempo.LabsPdfExportEnabled", false);
    }

    public void setPdfExportEnabled(boolean pdfExportEnabled) {
        setBooleanConfig("Tempo.LabsPdfExportEnabled", pdfExportEnabled);
    }

    public boolean isPlanWorkflowEnabled() {
        return getBooleanConfig("Tempo.LabsPlanWorkflowEnabled", false);
    }

    public void setPlanWorkflowEnabled(boolean planWorkflowEnabled) {
        setBooleanConfig("Tempo.LabsPlanWorkflowEnabled", planWorkflowEnabled);
    }

    /**
     * Defaults to true, so planning counts as enabled until the key is explicitly stored as
     * something other than "true".
     */
    public boolean isPlanningEnabled() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_PLANNING_ENABLED, true);
    }

    public void setPlanningEnabled(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_PLANNING_ENABLED, value);
    }

    public void setUserCanPlanTime(boolean userCanPlanTime) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_PLANNING_USER, userCanPlanTime);
    }

    public boolean isUserCanPlanTime() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_PLANNING_USER, true);
    }

    public void setManualBillingKeyInputEnabled(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_MANUAL_ACCOUNT_ENABLED, value);
    }

    public boolean isManualAccountInputEnabled() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_MANUAL_ACCOUNT_ENABLED, true);
    }

    /**
     * The one-argument helper defaults to false, so this flag is off until it is stored as "true".
     */
    public boolean isBillingkeyWorkflowEnabled() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_BILLINGKEY_WORKFLOW_ENABLED);
    }

    public void setBillingkeyWorkflowEnabled(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_BILLINGKEY_WORKFLOW_ENABLED, value);
    }

    public boolean isTimesheetWorkflowEnabled() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_TIMESHEET_WORKFLOW_ENABLED, false);
    }

    public void setAdminCanLogWork(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ADMIN_CAN_LOG_WORK, value);
    }

    public void setAdminCanChangeBilledHours(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ADMIN_CAN_CHANGE_BILLED_HOURS, value);
    }

    public void setUserCanChangeBilledHours(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_USER_CAN_CHANGE_BILLED_HOURS, value);
    }

    public void setRemainingEstimateOptional(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_REMAINING_ESTIMATE_OPTIONAL, value);
    }

    public void setDescriptionOptional(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_DESCRIPTION_OPTIONAL, value);
    }

    public void setNoParentIssueLogging(boolean value) {
        setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_NO_PARENT_ISSUE_LOGGING, value);
    }

    public boolean isAdminCanLogWork() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ADMIN_CAN_LOG_WORK);
    }

    public boolean isAdminCanChangeBilledHours() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ADMIN_CAN_CHANGE_BILLED_HOURS);
    }

    public boolean isUserCanChangeBilledHours() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_USER_CAN_CHANGE_BILLED_HOURS);
    }

    public boolean isRemainingEstimateOptional() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_REMAINING_ESTIMATE_OPTIONAL);
    }

    public boolean isDescriptionOptional() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_DESCRIPTION_OPTIONAL);
    }

    public boolean isNoParentIssueLogging() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_NO_PARENT_ISSUE_LOGGING);
    }
    
    public boolean isLogWorkWithStartTime() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_LOG_WORK_WITH_START_TIME, false);
    }

    public void setLogWorkWithStartTime(boolean value) {
        this.setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_LOG_WORK_WITH_START_TIME, value);
    }
    
        /**
         * Like the not-editable-issue flag below, this one defaults to true, so logging stays
         * allowed until it is turned off.
         */
        public boolean isAllowLoggingOnClosedBillingKey() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ALLOW_LOGGING_ON_CLOSED_BILLING_KEY, true);
    }

    public void setAllowLoggingOnClosedBillingKey(boolean value) {
        this.setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ALLOW_LOGGING_ON_CLOSED_BILLING_KEY, value);
    }

    public boolean isAllowLoggingOnNotEditableIssue() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ALLOW_LOGGING_ON_NOT_EDITABLE_ISSUE, true);
    }

    public void setAllowLoggingOnNotEditableIssue(boolean value) {
        this.setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_ALLOW_LOGGING_ON_NOT_EDITABLE_ISSUE, value);
    }
    

    /**
     * Shorthand used by every flag whose unset state means false.
     */
    private boolean getBooleanConfig(String key) {
        return getBooleanConfig(key, false);
    }

    /**
     * Only an absent key yields the default; any stored string goes through Boolean.parseBoolean,
     * which is true only for "true" in any letter case. A default-true flag stored as "TRUE" reads
     * true, but stored as "1" or "yes" it reads false.
     */
    private boolean getBooleanConfig(String key, boolean defaultValue) {
        boolean returnValue = defaultValue;

        String value = (String) this.tempoConfig.get(key);

        if (value != null) {
            returnValue = Boolean.parseBoolean(value);
        }

        return returnValue;
    }

    /**
     * Writes "true" or "false", the exact forms getBooleanConfig parses back.
     */
    private void setBooleanConfig(String key, boolean value) {
        this.tempoConfig.put(key, String.valueOf(value));
    }

    private String getStringProperty(String key) {
        return getStringProperty(key, null);
    }

    /**
     * Only null is replaced by the default; an empty string that was stored is returned as is.
     */
    private String getStringProperty(String key, String defaultValue) {

        String value = (String) this.tempoConfig.get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * -1 is the value returned when the key is absent, so callers such as getMaxHoursPerDayPerUser
     * see -1 until a value is saved.
     */
    private int getIntProperty(String key) {
        return getIntProperty(key, -1);
    }

    /**
     * Absent keys short-circuit to the default; a present string is handed to
     * CommonModel.getIntValue for conversion.
     */
    private int getIntProperty(String key, int defaultValue) {
        String stringValue = (String) this.tempoConfig.get(key);

        if (stringValue == null) {
            return defaultValue;
        } else {
            return CommonModel.getIntValue(stringValue);
        }
    }

    /**
     * Same lookup as getIntProperty, widened to long; the conversion still goes through
     * CommonModel.getIntValue.
     */
    private long getLongProperty(String key, long defaultValue) {
        String stringValue = (String) this.tempoConfig.get(key);

        if (stringValue == null) {
            return defaultValue;
        } else {
            return CommonModel.getIntValue(stringValue);
        }
    }

    /**
     * Returned unparsed as a string; "1" applies only while the key is absent.
     */
    public String getWeekStart() {
        return getStringProperty("Tempo.WeekStart", "1");
    }

    /**
     * Stored verbatim with no validation, so whatever string is saved is exactly what getWeekStart
     * returns.
     */
    public void setWeekStart(String weekStart) {
        this.tempoConfig.put("Tempo.WeekStart", weekStart);
    }

    public String getSeasonStart() {
        return getStringProperty("Tempo.SeasonStart", "01");
    }

    public void setSeasonStart(String seasonStart) {
        this.tempoConfig.put("Tempo.SeasonStart", seasonStart);
    }

    public String getBillingPeriodStartMonth() {
        return getStringProperty("Tempo.BillingPeriodStartMonth", "0");
    }

    public void setBillingPeriodStartMonth(String billingPeriodStartMonth) {
        this.tempoConfig.put("Tempo.BillingPeriodStartMonth", billingPeriodStartMonth);
    }

    public String getPayPeriodStart() {
        return getStringProperty("Tempo.PayPeriodStart", "01");
    }

    public void setPayPeriodStart(String payPeriodStart) {
        this.tempoConfig.put("Tempo.PayPeriodStart", payPeriodStart);
    }

    public String getPayPeriodStartMonth() {
        return getStringProperty("Tempo.PayPeriodStartMonth", "0");
    }

    public void setPayPeriodStartMonth(String payPeriodStartMonth) {
        this.tempoConfig.put("Tempo.PayPeriodStartMonth", payPeriodStartMonth);
    }

    public String getTempoTrialExpirationDate() {
        return getStringProperty("Tempo.TrialExpirationDate");
    }

    public void setTempoTrialExpirationDate(String trialExpirationDate) {
        this.tempoConfig.put("Tempo.TrialExpirationDate", trialExpirationDate);
    }

    public String getTempoGPExpirationDate() {
        return getStringProperty("Tempo.GracePeriodDate");
    }

    public void setTempoGPExpirationDate(String gracePeriodDate) {
        this.tempoConfig.put("Tempo.GracePeriodDate", gracePeriodDate);
    }


    public String getTempoEnabled() {
        return getStringProperty("Tempo.Enabled");
    }

    public void setTempoEnabled(String enabled) {
        this.tempoConfig.put("Tempo.Enabled", enabled);
    }

    /**
     * No explicit default, so an unset limit reads as -1 through getIntProperty(key).
     */
    public int getMaxHoursPerDayPerUser() {
        return getIntProperty(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_MAX_HOURS_PER_DAY_PER_USER);
    }

    public void setMaxHoursPerDayPerUser(int maxHoursPerDayPerUser) {
        this.tempoConfig.put(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_MAX_HOURS_PER_DAY_PER_USER, String.valueOf(maxHoursPerDayPerUser));
    }

    public String getTimesheetWorkflowViewType() {
        return getStringProperty(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_TIMESHEET_WORKFLOW_VIEW_TYPE, "disabled");
    }

    public void setTimesheetWorkflowViewType(String timesheetWorkflowViewType) {
        this.tempoConfig.put(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_TIMESHEET_WORKFLOW_VIEW_TYPE, timesheetWorkflowViewType);
    }

    /**
     * Defaults to 90 when unset; this is the day count used by isDateTooFarIntoFuture.
     */
    public int getNumberOfDaysAllowedIntoFuture() {
        return getIntProperty(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_NUMBER_OF_DAYS_ALLOWED_INTO_FUTURE, 90);
    }

    public void setNumberOfDaysAllowedIntoFuture(int numberOfDaysAllowedIntoFuture) {
        this.tempoConfig.put(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_NUMBER_OF_DAYS_ALLOWED_INTO_FUTURE, String.valueOf(numberOfDaysAllowedIntoFuture));
    }

    /**
     * Compares the date against the end of the user's current day shifted forward by the allowed
     * day count.
     */
    public boolean isDateTooFarIntoFuture(Date date) {

        DateTimeZone timezone = DateTimeZone.forTimeZone(timeZoneManager.getLoggedInUserTimeZone());
        // The Date is turned into a local date-time using the JVM's default zone, while the limit
        // below uses the logged-in user's zone.
        LocalDateTime worklogDate = new LocalDateTime(date);
        // Takes "now" in the user's zone and sets the time of day to its maximum, 23:59:59.999, so
        // the whole current day counts.
        LocalDateTime usersLocalDate = new DateTime().withZone(timezone).toLocalDateTime().millisOfDay().withMaximumValue();
        // With today as day D and the default 90, the limit is D+90 at 23:59:59.999.
        LocalDateTime maxDate = usersLocalDate.plusDays(getNumberOfDaysAllowedIntoFuture());

        // A worklog on D+90 at 10:00 is before the limit and is allowed (false); one on D+91 at
        // 00:00, or exactly at the limit, returns true.
        return !worklogDate.isBefore(maxDate);
    }

    public boolean isUseISO8061WeekNumbers(){
        return properties.getOption("jira.date.time.picker.use.iso8061");
    }

    public String getBillingValidationExpression() {
        return getStringProperty("Tempo.BillingRequiredFieldsExpression", "No expression");
    }

    /**
     * A stored URL wins; otherwise the default built from the Jira base URL is used, computed on
     * every call.
     */
    public String getPdfReportXslUrl() {
        return getStringProperty("Tempo.PdfReportXslUrl", this.getDefaultPdfReportXslUrl());
    }

    /**
     * The result follows the current base URL, so changing Jira's base URL changes this default
     * with no stored setting touched.
     */
    public String getDefaultPdfReportXslUrl() {
        return getBaseURL() + "/download/resources/is.origo.jira.tempo-plugin/account.xsl";
    }

    public String getPdfReportPaperSize() {
        return getStringProperty("Tempo.PdfReportPaperSize", this.getDefaultPdfReportPaperSize());
    }

    public String getDefaultPdfReportPaperSize() {
        return "A4";
    }

    /**
     * Falls back to the default logo URL below, which may itself be null.
     */
    public String getPdfReportLogoUrl() {
        return getStringProperty("Temp.PdfReportLogoUrl", this.getDefaultPdfReportLogoUrl());
    }

    /**
     * Returns null when Jira has no logo path. Otherwise it joins base URL, "/images" and the
     * path, so a base URL B and a logo path /x.png give B/images/x.png.
     */
    public String getDefaultPdfReportLogoUrl() {
        if (this.getJIRALogoURL() != null) {
            return this.getBaseURL() + "/images" + getJIRALogoURL();
        } else {
            return null;
        }
    }

    public boolean isUseExternalHoursPdf() {
        return getBooleanConfig("Tempo.PdfReportUseExternalHours");
    }

    public void setUseExternalHoursPdf(boolean useExternalHours) {
        this.setBooleanConfig("Tempo.PdfReportUseExternalHours", useExternalHours);
    }

    /**
     * Raw string write under any key; several setters below route through it instead of writing to
     * the store directly.
     */
    public void setTempoProperty(String key, String value) {
        this.tempoConfig.put(key, value);
    }

    public String getAllowedIpAddresses() {
        return getStringProperty("Tempo.AllowedIpAddresses");
    }

    public void setAllowedIpAddresses(String allowedIpAddresses) {
        this.setTempoProperty("Tempo.AllowedIpAddresses", allowedIpAddresses);
    }

    public boolean isExportBilledHours() {
        return getBooleanConfig("Tempo.ExportBilledHours");
    }

    public void setExportBilledHours(boolean exportBilledHours) {
        this.setBooleanConfig("Tempo.ExportBilledHours", exportBilledHours);
    }

    /**
     * Parses the stored comma-separated id string into Longs, giving an empty list when nothing is
     * stored.
     */
    public List<Long> getExportCustomFieldIds() {
        String exportCustomFieldIds = this.getExportCustomFieldIdsAsString();

        List<Long> customFieldIds = new ArrayList<>();

        if (exportCustomFieldIds != null) {
            try {
                // Blank pieces are skipped, so "10001,,10002" yields [10001, 10002]. A piece with
                // surrounding spaces, such as " 10002", is not blank and reaches Long.valueOf.
                for (String customFieldId : exportCustomFieldIds.split(",")) {
                    if (!StringUtils.isBlank(customFieldId)) {
                        Long cfId = Long.valueOf(customFieldId);
                        customFieldIds.add(cfId);
                    }
                }
            }
            catch (Exception e) {
                log.error("Custom field parameter error: " + exportCustomFieldIds + ", error: " + e.getMessage(), e);
            }
        }
        return customFieldIds;
    }

    /**
     * Maps each exported id to its custom field's name. The TreeMap keeps ids in ascending order,
     * and ids with no matching field are dropped.
     */
    public Map<Long, String> getExportCustomFields() {

        Map<Long, String> customFieldsMap = new TreeMap<>();
        List<Long> customFieldsForExport = this.getExportCustomFieldIds();

        if (customFieldsForExport != null) {
            for (Long customFieldId : customFieldsForExport) {
                CustomField cf = customFieldManager.getCustomFieldObject(customFieldId);

                if (cf != null) {
                    customFieldsMap.put(customFieldId, cf.getName());
                }
            }
        }
        return customFieldsMap;
    }

    public boolean showUsersAccountDetails() {
        return getBooleanConfig("Tempo.ShowUsersAccountDetails", true);
    }

    public void setShowUsersAccountDetails(boolean showUsersAccountDetails) {
        this.setBooleanConfig("Tempo.ShowUsersAccountDetails", showUsersAccountDetails);
    }

    /**
     * Reading has a side effect: when no token or only a blank one is stored, a random UUID string
     * is generated, saved and returned. Later calls then return that same saved value.
     */
    public String getTempoApiSecurityToken() {
        String tempoApiToken = getStringProperty("Tempo.ApiSecurityToken");

        //if token not yet defined generate one automatically
        if (StringUtils.isBlank(tempoApiToken)) {
            tempoApiToken = UUID.randomUUID().toString();
            setTempoApiSecurityToken(tempoApiToken);
        }
        return tempoApiToken;
    }

    public void setTempoApiSecurityToken(String tempoApiToken) {
        this.setTempoProperty("Tempo.ApiSecurityToken", tempoApiToken);
    }

    /**
     * Unlike the getter, this check never generates a token, so it can report false before the
     * first getTempoApiSecurityToken call.
     */
    public boolean isTempoApiSecurityTokenSet() {
        return (!StringUtils.isBlank(getStringProperty("Tempo.ApiSecurityToken")));
    }

    /**
     * -1 signals "no role chosen" both when the key is absent and when -1 was stored explicitly.
     */
    public long getTempoViewOtherUsersRole() {
        return this.getLongProperty(PROP_TEMPO_CONFIG_TEMPO_VIEW_OTHER_USERS_ROLE, -1);
    }

    /**
     * Relies on that -1 sentinel, so setTempoViewOtherUsersRole(-1) makes this return false again.
     */
    public boolean isTempoViewOtherUsersRoleSet() {
        return (getTempoViewOtherUsersRole() != -1);
    }

    public void setTempoViewOtherUsersRole(long roleId) {
        this.setTempoProperty(PROP_TEMPO_CONFIG_TEMPO_VIEW_OTHER_USERS_ROLE, String.valueOf(roleId));
    }

    /**
     * Uses the same -1 default as the view-other-users role when nothing is stored.
     */
    public long getDefaultNewWorklogsRole() {
        return this.getLongProperty(PROP_TEMPO_CONFIG_DEFAULT_NEW_WORKLOGS_ROLE, -1);
    }

    public void setDefaultNewWorklogsRole(long roleId) {
        this.setTempoProperty(PROP_TEMPO_CONFIG_DEFAULT_NEW_WORKLOGS_ROLE, String.valueOf(roleId));
    }

    /**
     * With no allowed-address setting stored, every address is rejected; otherwise the decision is
     * delegated to TempoIPAddressUtil.allowedIp with the stored list.
     */
    public boolean isIpAddressOK(String addr) {

        String allowedAddresses = this.getAllowedIpAddresses();

        return allowedAddresses != null && TempoIPAddressUtil.allowedIp(addr, allowedAddresses);
    }

    public boolean isClearAccountOnMoveIssue() {
        return getBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_CLEAR_ACCOUNT_ON_MOVE_ISSUE, false);
    }

    public void setClearAccountOnMoveIssue(boolean clearAccountOnMoveIssue) {
        this.setBooleanConfig(TempoGlobalConfigImpl.PROP_TEMPO_CONFIG_CLEAR_ACCOUNT_ON_MOVE_ISSUE, clearAccountOnMoveIssue);
    }
    
    /**
     * Raw form of the setting that getExportCustomFieldIds parses; null when unset.
     */
    public String getExportCustomFieldIdsAsString() {
        return getStringProperty("Tempo.ExportCustomFieldIds");
    }
    
    public String getAccountCustomFieldId() {
        return getStringProperty("Tempo.BillingKeyCustomFieldId");
    }

    public void setAccountCustomFieldId(String billingCustomFieldId) {
        this.tempoConfig.put("Tempo.BillingKeyCustomFieldId", billingCustomFieldId);
    }

    /**
     * Read on each call, so base-URL-derived defaults always follow Jira's current setting.
     */
    public String getBaseURL() {
        return this.properties.getString("jira.baseurl");
    }

    public String getJIRALogoURL() {
        return this.properties.getString("jira.lf.logo.url");
    }

    /**
     * Defaults to the empty string rather than null, unlike most string settings here.
     */
    public String getStaffIdProperty() {
        return getStringProperty("Tempo.StaffIdProperty", "");
    }

    /**
     * Reads a Jira option directly; no plugin setting overrides it.
     */
    public boolean isAllowWatchedIssues() {
        return properties.getOption("jira.option.watching");
    }

}
