package com.pridedor.worklog.attribute;

import com.google.common.collect.Maps;
import com.pridedor.properties.PropertyService;

import is.origo.jira.plugin.admin.configuration.model.WorklogAttribute;
import is.origo.jira.plugin.admin.configuration.services.WorklogAttributeManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Reads a worklog's attribute values, stored as the worklog property "key1=value1,key2=value2"
 * that the worklog form builds.
 */
public class WorklogAttributeService {

    private final PropertyService propertyService;
    private final WorklogAttributeManager worklogAttributeManager;

    public WorklogAttributeService(PropertyService propertyService, WorklogAttributeManager worklogAttributeManager) {
        this.propertyService = propertyService;
        this.worklogAttributeManager = worklogAttributeManager;
    }

    /**
     * The worklog's attribute values by attribute key; empty when it has none.
     */
    public Map<String, String> getWorklogAttributes(long worklogId) {
        Map<String, String> attributes = Maps.newLinkedHashMap();
        String value = propertyService.getWorklogAttributeValue(worklogId);
        if (StringUtils.isBlank(value)) {
            return attributes;
        }
        for (String pair : value.split(",")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                attributes.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
        return attributes;
    }

    /**
     * The value of the account attribute among the worklog's attributes, or null when no account
     * attribute is configured or the worklog has no value for it.
     */
    public String getAccountAttributeValue(Map<String, String> worklogAttributes) {
        WorklogAttribute accountAttribute = worklogAttributeManager.getAccountAttribute();
        if (accountAttribute == null || worklogAttributes == null) {
            return null;
        }
        return StringUtils.trimToNull(worklogAttributes.get(accountAttribute.getKey()));
    }
}
