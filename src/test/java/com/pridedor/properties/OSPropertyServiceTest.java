package com.pridedor.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PluginContainer;

class OSPropertyServiceTest {

    private PluginContainer container;
    private PropertyService propertyService;

    @BeforeEach
    void boot() {
        container = PluginContainer.start();
        propertyService = container.getComponent(PropertyService.class);
    }

    @AfterEach
    void stop() {
        container.stop();
    }

    @Test
    void configPropertyIsStoredAndReadBackWithEmptyDefault() throws Exception {
        assertEquals("", propertyService.getConfig("Tempo.Test"));
        propertyService.storeConfig("Tempo.Test", "first");
        propertyService.storeConfig("Tempo.Test", "second");
        assertEquals("second", propertyService.getConfig("Tempo.Test"));
    }

    @Test
    void eachPropertyTypeHasItsOwnValueTable() throws Exception {
        propertyService.saveWorklogAttributesXMLFile("<attributes/>");
        propertyService.savePeriodStatusXml("<periods/>");
        Map number = EasyMap.build("entityName", "Tempo.Config", "entityId", 1, "propertyKey", "n", "type", 2);
        propertyService.store(number, "7");
        assertEquals("OSPropertyString", propertyService.getWorklogAttributesXMLFile().getEntityName());
        assertEquals("OSPropertyText", propertyService.getBillingXMLFile().getEntityName());
        assertEquals("<periods/>", propertyService.getPeriodStatusXml());
        assertEquals("OSPropertyNumber", propertyService.get(number).getEntityName());
        propertyService.storeConfig("Tempo.IssueList.internal", "OPS-1,TST-5,NOPE-1");
        assertEquals("[OPS-1, TST-5]", propertyService.getIssues("internal", null).keySet().toString());
    }

    @Test
    void worklogPropertyCacheIsDroppedOnEveryWrite() {
        propertyService.saveWorklogBilledHours("3600", 42L);
        assertEquals("3600", billedHours(42L));
        propertyService.saveWorklogBilledHours("7200", 42L);
        assertEquals("7200", billedHours(42L));
        propertyService.saveWorklogAttributes("<a/>", 42L);
        assertEquals("<a/>", propertyService.getWorklogAttributes(propertyService.getAllWorklogProperties(42L)));
        propertyService.deleteWorklogBilledHours(42L);
        assertNull(billedHours(42L));
        propertyService.createWorklogProperty("Tempo.PreviousExternalExport", 42L, "first");
        propertyService.getAllWorklogProperties(42L);
        propertyService.createWorklogProperty("Tempo.PreviousExternalExport", 42L, "latest");
        assertEquals("latest", propertyService.getRawPreviousExport(propertyService.getAllWorklogProperties(42L)));
    }

    @Test
    void userPropertiesLiveUnderJiraMeta() {
        User jane = container.getComponent(UserManager.class).getUser("jane");
        PropertySet properties = container.getComponent(UserPropertyManager.class).getPropertySet(jane);
        assertEquals("8", propertyService.getRequiredUserHoursPerDay(jane));
        propertyService.setJiraUserProperty(jane, "Tempo.hoursPerDay", "6");
        propertyService.setJiraUserProperty(jane, "Tempo.mySupervisor", "lead");
        propertyService.setJiraUserProperty(jane, "Tempo.workflowNotificationEnabled", false);
        assertEquals("6", properties.getString("jira.meta.Tempo.hoursPerDay"));
        assertEquals("6", propertyService.getRequiredUserHoursPerDay(jane));
        assertEquals("lead", propertyService.getUsersManagerName(jane));
        assertFalse(propertyService.getWorkflowNotificationsEnabled(jane));
        propertyService.setJiraUserProperty(jane, "Tempo.hoursPerDay", "");
        assertFalse(properties.exists("jira.meta.Tempo.hoursPerDay"));
        assertEquals("8", propertyService.getRequiredUserHoursPerDay(jane));
    }

    private String billedHours(long worklogId) {
        return propertyService.getAttribute(propertyService.getAllWorklogProperties(worklogId), "Tempo.WorklogBilledHours");
    }
}
