/*
 * Declares the property storage contract over the host's entity tables. It covers generic lookups
 * by a field map or by a list of entity conditions, and store and remove by field map. It also
 * covers plug-in config strings by key, host and per-user properties, and values tied to a worklog
 * id such as attributes and billed hours. Timesheet, issue-list and billing data are passed as
 * strings, including account project and period status XML.
 */
package com.pridedor.properties;

import com.atlassian.crowd.embedded.api.User;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Property storage in the host's property tables, implemented by OSPropertyService.
 */
public interface PropertyService {

    /**
     * The two find overloads differ only in the filter they take: a raw field map here, or a list
     * of OfBiz entity conditions.
     */
    List<GenericValue> find(Map fields);

    List<GenericValue> find(List<EntityCondition> conditions);

    List<String> getTextValues(List<GenericValue> entities);

    GenericValue get(Map fields);

    String getString(Map fields);

    /**
     * store, storeConfig and remove declare GenericEntityException, so a failed write reaches the
     * caller as a checked exception.
     */
    void store(Map fields, String value) throws GenericEntityException;

    void storeConfig(String key, String value) throws GenericEntityException;

    String getConfig(String key);

    void remove(Map fields) throws GenericEntityException;

    String getJiraProperty(String property);

    void setJiraProperty(String propertyKey, String propertyValue);

    boolean timeTrackingEnabled();

    Date getTimesheetCloseDate();

    String getIssueList(String type);

    List<String> getTimesheetApprovalPropertyKeys();

    String getRequiredUserHoursPerDay(User user);

    String getUsersManagerName(User user);

    boolean getWorkflowNotificationsEnabled(User user);

    String getRequiredUserHoursPerDay();

    String getWorklogAttributes(Map<String, GenericValue> worklogProperties);

    String getAttribute(Map<String, GenericValue> worklogProperties, String key);

    void setJiraUserProperty(User user, String propertyKey, String propertyValue);

    void setJiraUserProperty(User user, String propertyKey, boolean propertyValue);

    void setJiraUserProperty(String propertyKey, String propertyValue);

    void saveIssueList(String type, String value);

    Map<String, String> getIssues(String type, User user);

    /**
     * Worklog-scoped members take the worklog id as a primitive long, so a caller cannot pass null
     * for it.
     */
    void saveWorklogAttributes(String worklogAttributes, long worklogId);

    void saveWorklogBilledHours(String billedHours, long worklogId);

    GenericValue getWorklogBilledHours(long worklogId);

    void deleteWorklogBilledHours(long worklogId);

    void deleteTempoHoursPerDayProperty(User user);

    String getWorklogAttributeValue(long worklogId);

    String getWorklogBilledHoursValue(long worklogId);

    Map<String, GenericValue> getAllWorklogProperties(long worklogId);

    void deleteWorklogAttributes(long worklogId);

    void createWorklogProperty(String key, long worklogId, String value);

    void updateTempoLastExternalUpdate();

    String getTempoLastExternalUpdate();

    GenericValue getWorklogAttributesUpdated();

    GenericValue getWorklogAttributesXMLFile();

    void saveWorklogAttributesXMLFile(String value);

    String getAccountServiceURL();

    String getAccountFilePath();

    /**
     * Returns a raw Map, so its key and value types are not checked at compile time.
     */
    Map generateBillingParameters(String key);

    String getBillingProjectXMLFileOld(String project);

    void deleteOldBillingProjectXML(String project);

    GenericValue getAccountProjectXMLFile(String project);

    void saveBillingXmlUpdated(String value);

    void saveAccountServiceURL(String value);

    /**
     * This and saveAccountStatusXMLFile are the only save methods that declare
     * GenericEntityException; the other save and set methods declare no checked exception.
     */
    void saveAccountProjectXMLFile(String project, String value) throws GenericEntityException;

    void saveAccountStatusXMLFile(String period, String value) throws GenericEntityException;

    GenericValue getAccountStatusXMLFile(String period);

    GenericValue getBillingXMLFile();

    void savePeriodStatusXml(String value);

    String getPeriodStatusXml();

    void deleteProperties(Map params);

    String getRawPreviousExport(Map<String, GenericValue> worklogProperties);

    boolean hasHoursPerDaySetting(User user);
}
