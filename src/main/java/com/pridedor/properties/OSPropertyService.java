/*
 * Reads and writes key/value properties kept through OfBiz as a row in OSPropertyEntry plus a
 * value row with the same id in a table picked by the property type, and also passes through to
 * JIRA application and user properties. Each stored property is addressed by a field map of entity
 * name, entity id, property key and type, which the generate...Parameters helpers build. get finds
 * the entry row and then its value row, and store either updates that value row or creates both
 * rows. Worklog properties read in bulk are cached per worklog id, and the worklog save, create,
 * update and delete methods evict that id first so the next read queries again. Per-user settings
 * live in each user's property set under a "jira.meta." prefix.
 */
package com.pridedor.properties;

import com.atlassian.core.ofbiz.util.EntityUtils;
import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.opensymphony.module.propertyset.PropertySet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilCache;
import org.ofbiz.core.util.UtilMisc;

/**
 * PropertyService implementation that uses the OSPropertySet to read and write properties.
 */
public class OSPropertyService implements PropertyService {

    private static final Logger log = Logger.getLogger(OSPropertyService.class);

    public static final String JIRA_TIME_TRACKING_ENABLED = "jira.option.timetracking";

    private static final String TEMPO_LAST_UPDATE = "Tempo.lastUpdate";

    public static final String PROP_TEMPO_CONFIG_ATTRIBUTES_UPDATED = "Tempo.WorklogAttributesUpdated";

    public static final String ENTITY_TEMPO_WORKLOG = "Tempo.Worklog";
    private static final String PROP_TEMPO_WORKLOG_ATTRIBUTES_XML = "worklogAttributesXMLFile";
    public static final String PROP_TEMPO_WORKLOG_ATTRIBUTES = "Tempo.WorklogAttributes";

    private static final String PROP_TEMPO_TIMESHEET_STATUS = "Tempo.TimesheetStatus";

    private static final String PROP_TEMPO_BILLING_XML = "billingXMLFile";
    private static final String PROP_TEMPO_BILLING_PATH = "billingFilePath";
    private static final String PROP_TEMPO_BILLING_FILE_URL = "billingFileURL";
    public static final String PROP_TEMPO_CONFIG_BILLING_XML_UPDATED = "Tempo.BillingXmlUpdated";
    public static final String PROP_TEMPO_BILLINGKEY_STATUS = "Tempo.BillingKeyStatus";

    private static final String PROP_TEMPO_PERIOD_STATUS_XML = "Tempo.PeriodStatusXML";

    private ApplicationProperties properties;
    private UserPropertyManager userPropertyManager;
    private IssueManager issueManager;
    private PermissionManager permissionManager;
    private TimeTrackingConfiguration timetrackingConfiguration;
    private final OfBizDelegator delegator;
    private JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Maps a worklog id (boxed to Long) to the map of its property rows built by
     * getAllWorklogProperties; it is reached only through the synchronized put, get and remove
     * helpers below.
     */
    private UtilCache worklogPropertiesCache;

    public OSPropertyService(ApplicationProperties properties, UserPropertyManager userPropertyManager, IssueManager issueManager,
                             PermissionManager permissionManager, TimeTrackingConfiguration timetrackingConfiguration,
                             OfBizDelegator ofBizDelegator, JiraAuthenticationContext jiraAuthenticationContext) {
        this.properties = properties;
        this.userPropertyManager = userPropertyManager;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.timetrackingConfiguration = timetrackingConfiguration;
        this.delegator = ofBizDelegator;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        // The OfBiz UtilCache arguments are name, maximum size and expiry time, so up to 10000
        // worklogs are held and each entry expires 1800000 ms (30 minutes) after it is put.
        this.worklogPropertiesCache = new UtilCache("WorklogPropertyCache", 10000L, 1800000L);
    }

    @Override
    public List<GenericValue> find(Map fields) {
        // Matches entry rows whose columns equal every key/value in the map; only entry rows are
        // returned, not their values.
        return delegator.findByAnd("OSPropertyEntry", fields);
    }

    @Override
    public List<GenericValue> find(List<EntityCondition> conditions) {
        return delegator.findByAnd("OSPropertyEntry", conditions);
    }

    @Override
    public List<String> getTextValues(List<GenericValue> entities){
        // Lists.transform gives a lazy view, so the id of each entity is read as a string and
        // parsed to Long only when the view is iterated below.
        List<Long> ids = Lists.transform(entities, new Function<GenericValue, Long>() {
            @Override
            public Long apply(@Nullable GenericValue genericValue) {
                return Long.valueOf(genericValue.getString("id"));
            }
        });

        List<String> texts = Lists.newArrayList();
        // An empty or null input returns an empty list at once, so no IN query is built with an
        // empty id list.
        if(CollectionUtils.isEmpty(ids)) return texts;

        // Value rows are looked up directly in the text table by the entry ids, so this suits
        // entries whose value was stored as text.
        OfBizListIterator propertyStrings = delegator.findListIteratorByCondition("OSPropertyText", new EntityExpr("id", EntityOperator.IN, ids));
        GenericValue genericValue;
        while ((genericValue = propertyStrings.next()) != null) {
            String propertyValue = genericValue.getString("value");
            texts.add(propertyValue);
        }
        // The iterator holds an open database cursor and is closed once every row has been read.
        propertyStrings.close();

        return texts;
    }

    /**
     * Picks the value table from the "type" field: 6 gives OSPropertyText, 2 gives
     * OSPropertyNumber, and any other or missing type gives OSPropertyString. For example every
     * map from generateConfigParameters carries type 5 and so reads and writes OSPropertyString.
     */
    public String getTableName(Map fields) {
        String tableName = "OSPropertyString";

        // The type must be stored as an Integer or be absent; any other class in the map would
        // fail this cast.
        Integer fieldType = (Integer)fields.get("type");
        if (fieldType != null && fieldType.intValue() == 6)
            tableName = "OSPropertyText";
        else if (fieldType != null && fieldType.intValue() == 2)
            tableName = "OSPropertyNumber";

        return tableName;
    }

    @Override
    public GenericValue get(Map fields) {
        // Ordering by id ascending puts the newest entry last, so picking the last element below
        // takes the highest id.
        List<GenericValue> peList = delegator.findByAnd("OSPropertyEntry", fields, EasyList.build("id"));
        GenericValue pe = null;

        if (peList != null && peList.size() > 0) {
            //Pick last, just in case
            //TODO Investigate why there are multiple values
            pe = peList.get(peList.size() - 1);
            // Duplicate entries are only logged; reads keep using the highest id.
            if (peList.size() > 1) {
                log.warn("Tempo: property entry has multiple values (" + peList.size() + "): " + fields);
            }
        }

        if (pe != null) {
            // The table is chosen from the lookup fields, not from the stored entry, so the
            // caller's map must carry the same type the property was written with.
            String tableName = getTableName(fields);
            // The value row shares its primary key with the entry row; if no value row exists this
            // yields null just like a missing entry.
            return delegator.findByPrimaryKey(tableName, EasyMap.build("id", pe.get("id")));
        }

        return null;
    }

    @Override
    public String getString(Map fields) {
        // Returns null when nothing is stored, whereas getStringProperty returns "" for the same
        // case.
        GenericValue value = get(fields);
        if (value != null) {
            return value.getString("value");
        }
        return null;
    }

    /**
     * Turns a missing row into "" so that the config, billing and worklog getters never return
     * null.
     */
    private String getStringProperty(GenericValue value) {
        if (value != null) {
            return value.getString("value");
        }
        return "";
    }

    /**
     * A new SimpleDateFormat is built on each call; a missing row gives null, while a row whose
     * value is null or not in the format makes parse throw.
     */
    private Date getDateProperty(GenericValue value, String dateFormat) throws ParseException {
        if (value != null) {
            String stringVal = value.getString("value");
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            return sdf.parse(stringVal);
        }
        return null;
    }

    private void createNewProperty(Map fields, String value) throws GenericEntityException {
        try {
            // The entry row is stored first so its generated id can key the value row in the table
            // chosen by type. On an error the entry rows of these fields are removed again and the
            // error is passed on to the caller.
            GenericValue propertyEntry = EntityUtils.createValue("OSPropertyEntry", fields);
            propertyEntry.store();

            // The value row takes the entry's generated id, which is the link get uses to find it
            // later.
            Map valueFields = EasyMap.build("id", propertyEntry.get("id"), "value", value);
            GenericValue propertyValue = EntityUtils.createValue(getTableName(fields), valueFields);
            propertyValue.store();
        } catch (GenericEntityException e) {
            log.error("Got in createNewProperty...", e);
            remove(fields);
            throw e;
        }

    }

    @Override
    public void store(Map fields, String value) throws GenericEntityException {
        try {
            GenericValue gv = get(fields);
            if (gv == null) {
                createNewProperty(fields, value);
            } else {
                // Only the value column of the existing value row changes; the entry row and its
                // type stay as they were.
                gv.setString("value", value);
                gv.store();
            }
        } catch (GenericEntityException e) {
            log.error("Got saveProperty...", e);
            throw e;
        }
    }

    @Override
    public void storeConfig(String key, String value) throws GenericEntityException {
        // Config properties are string-typed rows under entity id 1, so the value goes to the
        // string table.
        store(generateConfigParameters(key), value);
    }

    @Override
    public String getConfig(String key) {
        // Returns "" when the key was never stored.
        return getStringProperty(get(generateConfigParameters(key)));
    }

    @Override
    public void remove(Map fields) {
        // Deletes only the matching entry rows; the value rows with those ids are left in their
        // tables (deleteProperties removes both).
        List propertyEntries = delegator.findByAnd("OSPropertyEntry", fields);
        delegator.removeAll(propertyEntries);
    }

    @Override
    public String getJiraProperty(String property) {
        // When the application has no explicit value, JIRA's default-backed value for the key is
        // used instead.
        String propertyValue = properties.getString(property);
        if (propertyValue == null) {
            propertyValue = properties.getDefaultBackedString(property);
        }
        return propertyValue;
    }

    @Override
    public void setJiraProperty(String propertyKey, String propertyValue) {
        properties.setString(propertyKey, propertyValue);
    }

    @Override
    public boolean timeTrackingEnabled() {
        // Reads the application's boolean option for time tracking rather than a stored property.
        return properties.getOption(JIRA_TIME_TRACKING_ENABLED);
    }



    @Override
    public Date getTimesheetCloseDate() {
        // The close date lives under the scheduler entity and is parsed from its string form.
        GenericValue val = get(generateSchedulerParameters("Tempo.ClosedForRegistrationDate"));
        try {
            return getDateProperty(val, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            log.error("Error parsing scheduler close date", e);
            return null;
        }
    }

    @Override
    public String getIssueList(String type) {
        // One list is kept per type, under the issue-list key prefix followed by the type.
        GenericValue val = get(generateConfigParameters("Tempo.IssueList." + type));
        return getStringProperty(val);
    }
    /**
     * Generates and returns the parameters for the query,
     * @param key the property key to look for and return
     * @return a map of the 'where' parameters to be passed to
     * get
     */
    private Map generateConfigParameters(String key) {
        // Builds both the lookup conditions and, on first store, the entry columns: entity id 1
        // and type 5, so the value goes to the string table.
        return EasyMap.build("entityName", "Tempo.Config", "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(5));
    }

    private Map generateSchedulerParameters(String key) {
        return EasyMap.build("entityName", "Tempo.Scheduler", "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(5));
    }

    @Override
    public List<String> getTimesheetApprovalPropertyKeys() {
        List keys = Lists.newArrayList();
        // Matches billing entity entries whose key is the timesheet status prefix followed by "-"
        // and any suffix.
        EntityCondition condition = new EntityConditionList(UtilMisc.toList(new EntityExpr("entityName", EntityOperator.EQUALS, "Tempo.Billing"),
                new EntityExpr("propertyKey", EntityOperator.LIKE, PROP_TEMPO_TIMESHEET_STATUS + "-%")), EntityOperator.AND);
        // Keys come back sorted by propertyKey.
        OfBizListIterator keyList = delegator.findListIteratorByCondition("OSPropertyEntry", condition, null, UtilMisc.toList("propertyKey"), null, null);
        GenericValue nextKey;
        while ((nextKey = keyList.next()) != null) {
            keys.add(nextKey.get("propertyKey"));
        }
        keyList.close();
        return keys;
    }

    @Override
    public String getRequiredUserHoursPerDay(User user) {
        String hours = getUserProperty(user, "Tempo.hoursPerDay");
        // A blank or missing user setting falls back to the global hours per day from the time
        // tracking configuration.
        if (StringUtils.isBlank(hours)) {
            return timetrackingConfiguration.getHoursPerDay().toString();
        }
        return hours;
    }

    @Override
    public String getUsersManagerName(User user) {
        String managerKey = getUserProperty(user, "Tempo.mySupervisor");
        // The stored setting holds a user key, not a user name; if no user is found for it, "" is
        // returned.
        User manager = UserCompatibilityHelper.getUserForKey(managerKey);
        if (manager != null) {
            return manager.getName();
        }
        return "";
    }

    @Override
    public boolean getWorkflowNotificationsEnabled(User user) {
        // Notifications count as enabled unless the user has explicitly stored false.
        return getUserOption(user, "Tempo.workflowNotificationEnabled", true);
    }

    private boolean getUserOption(User user, String propertyName) {
        return getUserOption(user, propertyName, false);
    }

    private boolean getUserOption(User user, String propertyName, boolean defaultValue) {
        if (user != null) {
            PropertySet properties = userPropertyManager.getPropertySet(user);
            // Checking exists first means a missing property yields the caller's default instead
            // of whatever getBoolean returns for an absent key.
            if (properties.exists("jira.meta." + propertyName)) {
                return properties.getBoolean("jira.meta." + propertyName);
            }
        }
        return defaultValue;
    }

    public String getUserProperty(User user, String propertyName) {
        if (user != null) {
            PropertySet properties = userPropertyManager.getPropertySet(user);
            String propertyValue = properties.getString("jira.meta." + propertyName);
            // A null user or an absent property both give "", never null.
            if (propertyValue != null) return propertyValue;
        }
        return "";
    }

    @Override
    public String getRequiredUserHoursPerDay() {
        // With nobody logged in the user is null, so the global hours per day is returned.
        User user = jiraAuthenticationContext.getLoggedInUser();
        return getRequiredUserHoursPerDay(user);
    }

    @Override
    public String getWorklogAttributes(Map<String, GenericValue> worklogProperties) {
        return getAttribute(worklogProperties, PROP_TEMPO_WORKLOG_ATTRIBUTES);
    }

    @Override
    public String getAttribute(Map<String, GenericValue> worklogProperties, String key) {
        GenericValue genericValue = worklogProperties.get(key);
        if (genericValue != null) {
            // The rows in this map come from the OSUserPropertySetView, whose value column is
            // named "propertyValue", not "value".
            return genericValue.getString("propertyValue");
        }
        return null;
    }

    @Override
    public void setJiraUserProperty(User user, String propertyKey, String propertyValue) {
        if (user != null) {
            PropertySet properties = userPropertyManager.getPropertySet(user);
            // A blank value deletes the setting instead of storing an empty string, so later reads
            // fall back to their defaults.
            if (StringUtils.isBlank(propertyValue)) {
                if (properties.exists("jira.meta." + propertyKey)) {
                    properties.remove("jira.meta." + propertyKey);
                }
            } else {
                properties.setString("jira.meta." + propertyKey, propertyValue);
            }
        }
    }

    @Override
    public void setJiraUserProperty(User user, String propertyKey, boolean propertyValue) {
        // A null user makes this a no-op, as in the string variant.
        if (user != null) {
            PropertySet properties = userPropertyManager.getPropertySet(user);
            properties.setBoolean("jira.meta." + propertyKey, propertyValue);
        }
    }

    @Override
    public void setJiraUserProperty(String propertyKey, String propertyValue) {
        User user = jiraAuthenticationContext.getLoggedInUser();
        setJiraUserProperty(user, propertyKey, propertyValue);
    }

    @Override
    public void saveIssueList(String type, String value) {
        try {
            // Failures are only logged, so the caller is not told when the list was not saved.
            storeConfig("Tempo.IssueList." + type, value);
        } catch (GenericEntityException e) {
            log.error("Exception in save config param " + e.getMessage());
        }
    }

    @Override
    public Map<String, String> getIssues(String type, User user) {
        Map<String, String> map = new LinkedHashMap<String, String>();

        String stringList = getIssueList(type);
        // getIssueList returns "" when nothing is stored, and splitting "" yields one empty
        // element, which the empty-key check then skips.
        if (stringList != null) {
            String[] split = stringList.split(",");
            for (String issueKey : split) {
                // Keys that are blank, unknown or not visible to the user are dropped; for
                // "A-1,,B-2" the middle empty key is skipped. The LinkedHashMap keeps the stored
                // order, and a repeated key keeps its first position.
                String issueSummary = getIssueSummaryWithUserCheck(issueKey, user);
                if (issueSummary != null) {
                    map.put(issueKey, issueSummary);
                }
            }
        }

        return map;
    }

    private String getIssueSummaryWithUserCheck(String issueKey, User user) {
        if (StringUtils.isNotEmpty(issueKey)) {

            Issue issue = issueManager.getIssueObject(issueKey);

            if (issue != null) {
                // A null user skips the check, so every existing issue is listed; otherwise the
                // user must hold the permission with id 20 on the issue.
                if (user == null || (permissionManager.hasPermission(20, issue, user))) {
                    return issue.getSummary();
                }
            }
        }
        return null;
    }

    @Override
    public void saveWorklogAttributes(String worklogAttributes, long worklogId) {
        // Whether a row already exists decides between updating it and creating a new entry.
        saveOrUpdateWorklogAttribute(PROP_TEMPO_WORKLOG_ATTRIBUTES, worklogAttributes, worklogId, getWorklogAttribute(worklogId) != null);
    }

    @Override
    public void saveWorklogBilledHours(String billedHours, long worklogId) {
        saveOrUpdateWorklogAttribute("Tempo.WorklogBilledHours", billedHours, worklogId, getWorklogBilledHours(worklogId) != null);
    }

    /**
     * saveOrUpdate is true when a row already exists, which sends the value through update;
     * otherwise a new property is created.
     */
    private void saveOrUpdateWorklogAttribute(String key, String attr, long worklogId, boolean saveOrUpdate) {
        removeFromCache(worklogId);
        if (saveOrUpdate) {
            updateWorklogProperty(key, worklogId, attr);
        } else {
            createWorklogProperty(key, worklogId, attr);
        }
    }

    public GenericValue getWorklogAttribute(long worklogId) {
        return get(generateWorklogParameters(PROP_TEMPO_WORKLOG_ATTRIBUTES, worklogId));
    }

    @Override
    public GenericValue getWorklogBilledHours(long worklogId) {
        return get(generateWorklogParameters("Tempo.WorklogBilledHours", worklogId));
    }

    private synchronized void removeFromCache(long worklogId) {
        // Evicting before a write makes the next getAllWorklogProperties call read the changed
        // rows from the database.
        worklogPropertiesCache.remove(worklogId);
    }

    @Override
    public void deleteWorklogBilledHours(long worklogId) {
        removeFromCache(worklogId);
        // No type is given, so entry rows with this key are removed whatever their type; value
        // rows are left in place.
        Map params = EasyMap.build("entityName", ENTITY_TEMPO_WORKLOG, "propertyKey", "Tempo.WorklogBilledHours", "entityId", Long.valueOf(worklogId));
        remove(params);
    }

    @Override
    public void deleteTempoHoursPerDayProperty(User user) {
        PropertySet properties = userPropertyManager.getPropertySet(user);
        String userPropertyName = "jira.meta.Tempo.hoursPerDay";
        // Removing only when present avoids touching a property set that has no such key.
        if (properties.exists(userPropertyName)) {
            properties.remove(userPropertyName);
        }
    }

    @Override
    public String getWorklogAttributeValue(long worklogId) {
        // Returns "" when the worklog has no attributes row.
        GenericValue worklogAttribute = get(generateWorklogParameters(PROP_TEMPO_WORKLOG_ATTRIBUTES, worklogId));
        return getStringProperty(worklogAttribute);
    }

    @Override
    public String getWorklogBilledHoursValue(long worklogId) {
        GenericValue worklogBilledHours = get(generateWorklogParameters("Tempo.WorklogBilledHours", worklogId));
        return getStringProperty(worklogBilledHours);
    }

    @Override
    public Map<String, GenericValue> getAllWorklogProperties(long worklogId) {
        // On a cache miss the properties are read for this worklog's entity name and id and then
        // cached. If the read throws, the error is logged and null is returned without caching, so
        // the next call tries again.
        Map<String, GenericValue> worklogProperties = getWorklogPropertiesFromCache(worklogId);
        if (worklogProperties == null) {
            EntityExpr entityName = new EntityExpr("entityName", EntityOperator.EQUALS, ENTITY_TEMPO_WORKLOG);
            EntityExpr entityId = new EntityExpr("entityId", EntityOperator.EQUALS, worklogId);
            try {
                worklogProperties = getAllWorklogProperties(UtilMisc.toList(entityName, entityId));
                putWorklogPropertiesInCache(worklogId, worklogProperties);
            } catch (Exception e) {
                log.error("Could not get properties: ", e);
            }
        }
        return worklogProperties;
    }

    /**
     * Cache access is synchronized on this service so concurrent readers and writers see the same
     * cache state.
     */
    private synchronized void putWorklogPropertiesInCache(long worklogId, Map<String, GenericValue> worklogProperties) {
        try {
            worklogPropertiesCache.put(worklogId, worklogProperties);
        } catch (Exception e) {
            log.error("Could not put worklog properties in cache: worklogId: " + worklogId
                    + ", properties: " + (worklogProperties == null ? "null" : "not-null") + ". Message: " + e.getMessage());
        }
    }

    private synchronized Map<String, GenericValue> getWorklogPropertiesFromCache(long worklogId) {
        try {
            // Any failure while reading the cache is treated as a miss and returns null.
            return (Map<String, GenericValue>) worklogPropertiesCache.get(worklogId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a map from property key to view row; for most keys a later row with the same key
     * replaces an earlier one. For rows with the previous-export key the highest id is kept: rows
     * with ids 5, 9 and 7 set 5, then replace it with 9, then skip 7 because 9 is greater or
     * equal.
     */
    private Map<String, GenericValue> getAllWorklogProperties(List<EntityExpr> condition) {
        //Only the previous external export with the highest id is kept
        OfBizListIterator peList = delegator.findListIteratorByCondition("OSUserPropertySetView", new EntityConditionList(condition, EntityOperator.AND));
        Map<String, GenericValue> worklogAttributes = new HashMap<String, GenericValue>();
        if (peList != null) {
            GenericValue worklogAttribute;
            GenericValue latestPreviousExport = null;
            while ((worklogAttribute = peList.next()) != null) {
                String propertyKey = worklogAttribute.getString("propertyKey");
                if ("Tempo.PreviousExternalExport".equals(propertyKey)) {
                    // A row with an equal or lower id than the one held is skipped.
                    if (latestPreviousExport != null && latestPreviousExport.getLong("id") >= worklogAttribute.getLong("id")) {
                        continue;
                    }
                    latestPreviousExport = worklogAttribute;
                } else {
                    worklogAttributes.put(propertyKey, worklogAttribute);
                }
            }
            // The chosen export row is added only after the loop, so an earlier row in the map can
            // never overwrite it.
            if (latestPreviousExport != null) {
                worklogAttributes.put("Tempo.PreviousExternalExport", latestPreviousExport);
            }
            // The iterator is closed only when it was returned; a null iterator leaves the map
            // empty.
            peList.close();
        }
        return worklogAttributes;
    }

    @Override
    public void deleteWorklogAttributes(long worklogId) {
        removeFromCache(worklogId);
        // Only entry rows for the attributes key are removed, of any type.
        Map params = EasyMap.build("entityName", ENTITY_TEMPO_WORKLOG, "propertyKey", PROP_TEMPO_WORKLOG_ATTRIBUTES, "entityId", Long.valueOf(worklogId));
        remove(params);
    }

    @Override
    public void createWorklogProperty(String key, long worklogId, String value) {
        // A blank value stores nothing; the cache is evicted only when a row will actually be
        // written.
        if (StringUtils.isNotBlank(value)) {
            removeFromCache(worklogId);
            Map fields = generateWorklogParameters(key, worklogId);
            try {
                createNewProperty(fields, value);
            } catch (GenericEntityException e) {
                // The checked error is rethrown unchecked after createNewProperty has already
                // removed the entry rows for these fields.
                throw new RuntimeException("Could not save worklog property " + key, e);
            }
        }
    }

    private void updateWorklogProperty(String key, long worklogId, String value) {
        removeFromCache(worklogId);
        Map fields = generateWorklogParameters(key, worklogId);
        // A non-blank value is stored, updating the existing value row or creating one if none is
        // found.
        if (StringUtils.isNotBlank(value)) {
            try {
                store(fields, value);
            } catch (GenericEntityException e) {
                log.error("Exception in update worklog property" + e.getMessage());
                throw new RuntimeException("Could not save worklog property " + key, e);
            }
        } else if (StringUtils.isNotBlank(getString(fields))) {
            remove(fields);
        }
    }

    @Override
    public void updateTempoLastExternalUpdate() {
        // The worklog entity with id 1 serves as one global slot, and its value is the date in
        // Date.toString form.
        updateWorklogProperty(TEMPO_LAST_UPDATE, 1L, new Date().toString());
    }

    @Override
    public String getTempoLastExternalUpdate() {
        // Returns "" when no update time has been recorded.
        return getStringProperty(get(generateWorklogParameters(TEMPO_LAST_UPDATE, 1L)));
    }

    private Map generateWorklogParameters(String key, long worklogId) {
        // The worklog id is stored as a Long, while the config, scheduler, department and billing
        // maps use an Integer entity id of 1.
        return EasyMap.build("entityName", ENTITY_TEMPO_WORKLOG, "entityId", Long.valueOf(worklogId), "propertyKey", key, "type", Integer.valueOf(5));
    }

    @Override
    public GenericValue getWorklogAttributesUpdated() {
        return get(generateConfigParameters(PROP_TEMPO_CONFIG_ATTRIBUTES_UPDATED));
    }

    @Override
    public GenericValue getWorklogAttributesXMLFile() {
        // Department properties are string-typed under entity id 1, like the config ones.
        return get(generateDepartmentParameters(PROP_TEMPO_WORKLOG_ATTRIBUTES_XML));
    }

    @Override
    public void saveWorklogAttributesXMLFile(String value) {
        try {
            store(generateDepartmentParameters(PROP_TEMPO_WORKLOG_ATTRIBUTES_XML), value);
        } catch (GenericEntityException e) {
            // The checked error is rethrown unchecked, so callers cannot miss a failed save.
            throw new RuntimeException("Exception in save billing attributes xml " + e.getMessage(), e);
        }
    }

    public Map generateDepartmentParameters(String key) {
        return EasyMap.build("entityName", "Tempo.Department", "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(5));

    }

    @Override
    public String getAccountServiceURL() {
        return getStringProperty(get(generateBillingParameters(PROP_TEMPO_BILLING_FILE_URL)));
    }

    @Override
    public String getAccountFilePath() {
        return getStringProperty(get(generateBillingParameters(PROP_TEMPO_BILLING_PATH)));
    }

    private Map generateBillingParametersOld(String key) {
        // Type 5 puts the value in the string table, unlike the current billing maps, which use
        // type 6 and the text table.
        return EasyMap.build("entityName", "Tempo.Billing", "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(5));

    }

    @Override
    public Map generateBillingParameters(String key) {
        // Billing properties default to type 6, so reads and writes go to the text table.
        return generateBillingParameters(key, 6);
    }

    private Map generateBillingParameters(String key, int type) {
        return EasyMap.build("entityName", "Tempo.Billing", "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(type));

    }

    @Override
    public String getBillingProjectXMLFileOld(String project) {
        // Reads the project's billing XML from the string table, where type-5 entries are kept.
        return getStringProperty(get(generateBillingParametersOld(PROP_TEMPO_BILLING_XML + "-" + project)));
    }

    @Override
    public void deleteOldBillingProjectXML(String project) {
        // Removes only the type-5 entry rows for the project; entries with type 6 under the same
        // key do not match and stay.
        remove(generateBillingParametersOld(PROP_TEMPO_BILLING_XML + "-" + project));
    }

    @Override
    public GenericValue getAccountProjectXMLFile(String project) {
        return get(generateBillingParameters(PROP_TEMPO_BILLING_XML + "-" + project));
    }

    @Override
    public void saveBillingXmlUpdated(String value) {
        try {
            store(generateConfigParameters(PROP_TEMPO_CONFIG_BILLING_XML_UPDATED), value);
        } catch (GenericEntityException e) {
            // Failures are only logged, so the caller is not told when the value was not saved.
            log.error("Exception in save xml config param " + e.getMessage());
        }
    }

    @Override
    public void saveAccountServiceURL(String value) {
        try {
            store(generateBillingParameters(PROP_TEMPO_BILLING_FILE_URL), value);
        } catch (GenericEntityException e) {
            log.error("Exception in save billing file URL " + e.getMessage());
        }
    }

    /**
     * Stores the account XML of the given project under the key
     * PROP_TEMPO_BILLING_XML + "-" + project.
     * @param project
     * @param value
     * @throws GenericEntityException
     */
    @Override
    public void saveAccountProjectXMLFile(String project, String value)
            throws GenericEntityException {

        // The type-6 billing map sends the XML to the text table, and storage errors reach the
        // caller as the checked exception.
        store(generateBillingParameters(PROP_TEMPO_BILLING_XML + "-" + project), value);
    }

    @Override
    public void saveAccountStatusXMLFile(String period, String value) throws GenericEntityException {
        // One status XML is kept per period, keyed by the status prefix, "-" and the period.
        store(generateBillingParameters(PROP_TEMPO_BILLINGKEY_STATUS + "-" + period), value);
    }

    @Override
    public GenericValue getAccountStatusXMLFile(String period) {
        return get(generateBillingParameters(PROP_TEMPO_BILLINGKEY_STATUS + "-" + period));
    }

    @Override
    public GenericValue getBillingXMLFile() {
        // Looked up under the bare key, without a project suffix.
        return get(generateBillingParameters(PROP_TEMPO_BILLING_XML));
    }

    public GenericValue getBillingXmlUpdated() {
        return get(generateConfigParameters(PROP_TEMPO_CONFIG_BILLING_XML_UPDATED));
    }

    @Override
    public void savePeriodStatusXml(String value) {
        try {
            // Type 6 sends the period status XML to the text table, and errors are rethrown
            // unchecked.
            store(generateConfigParametersText(PROP_TEMPO_PERIOD_STATUS_XML), value);
        } catch (GenericEntityException e) {
            throw new RuntimeException("Exception in save period status xml " + e.getMessage(), e);
        }

    }

    @Override
    public String getPeriodStatusXml() {
        return getStringProperty(get(generateConfigParametersText(PROP_TEMPO_PERIOD_STATUS_XML)));
    }

    private Map generateConfigParametersText(String key) {
        // Same as generateConfigParameters except type 6, so values go to and come from the text
        // table.
        return EasyMap.build("entityName", "Tempo.Config", "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(6));
    }

    @Override
    public void deleteProperties(Map params) {
        // The matched entry list stays in memory after the rows are deleted, so its ids can still
        // be used to find the value rows below.
        List propertyEntries = delegator.findByAnd("OSPropertyEntry", params);
        delegator.removeAll(propertyEntries);

        for (Object o : propertyEntries) {
            GenericValue gv = (GenericValue) o;
            // The table comes from params, so the same table is searched for every entry; params
            // without a type search the string table.
            String tableName = getTableName(params);
            GenericValue propertyValue = delegator.findByPrimaryKey(tableName, EasyMap.build("id", gv.get("id")));
            if (propertyValue != null) {
                // Each value row found is deleted by primary key, and the count that removeValue
                // returns is logged at debug level.
                int res = delegator.removeValue(propertyValue);
                log.debug("Just removed : " + res + " property values");
            }
        }
    }

    @Override
    public String getRawPreviousExport(Map<String, GenericValue> worklogProperties) {
        // Reads the previous-export row that getAllWorklogProperties kept for the highest id.
        return getAttribute(worklogProperties, "Tempo.PreviousExternalExport");
    }

    @Override
    public boolean hasHoursPerDaySetting(User user) {
        String hours = getUserProperty(user, "Tempo.hoursPerDay");
        // True only when the user has a non-blank hours per day value of their own, not the global
        // fallback.
        return StringUtils.isNotBlank(hours);
    }


}
