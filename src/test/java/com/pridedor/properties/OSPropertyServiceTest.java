/*
 * Exercises the property service's storage: global config values, the value table each property
 * type lands in, the per-worklog property cache and the previous-export lookup, and user
 * properties kept in the user's property set. Each test starts from the container's seed.
 */
package com.pridedor.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class OSPropertyServiceTest extends ContainerTest {

    private final PropertyService propertyService = container.getComponent(PropertyService.class);

    @Test
    void configPropertyIsStoredAndReadBackWithEmptyDefault() throws Exception {
        // A config key that was never stored reads as an empty string, not null.
        assertEquals("", propertyService.getConfig("Tempo.Test"));
        propertyService.storeConfig("Tempo.Test", "first");
        // A second store under the same key replaces the first.
        propertyService.storeConfig("Tempo.Test", "second");
        assertEquals("second", propertyService.getConfig("Tempo.Test"));
    }

    @Test
    void eachPropertyTypeHasItsOwnValueTable() throws Exception {
        propertyService.saveWorklogAttributesXMLFile("<attributes/>");
        Map number = EasyMap.build("entityName", "Tempo.Config", "entityId", 1, "propertyKey", "n", "type", 2);
        propertyService.store(number, "7");
        assertEquals("OSPropertyString", propertyService.getWorklogAttributesXMLFile().getEntityName());
        // The billing XML is read from the text table even though this test never saved it.
        assertEquals("OSPropertyText", propertyService.getBillingXMLFile().getEntityName());
        assertEquals("OSPropertyNumber", propertyService.get(number).getEntityName());
    }

    @Test
    void worklogPropertyCacheIsDroppedOnEveryWriteAndTheLatestExportKept() {
        propertyService.saveWorklogBilledHours("3600", 42L);
        assertEquals("3600", propertyService.getAttribute(propertyService.getAllWorklogProperties(42L), "Tempo.WorklogBilledHours"));
        // Reading 7200 right after the second save shows that the cached properties of worklog 42
        // are not served stale.
        propertyService.saveWorklogBilledHours("7200", 42L);
        assertEquals("7200", propertyService.getAttribute(propertyService.getAllWorklogProperties(42L), "Tempo.WorklogBilledHours"));
        propertyService.createWorklogProperty("Tempo.PreviousExternalExport", 42L, "first");
        // Two exports are stored for the same worklog, and only the one created last is returned.
        propertyService.createWorklogProperty("Tempo.PreviousExternalExport", 42L, "latest");
        assertEquals("latest", propertyService.getRawPreviousExport(propertyService.getAllWorklogProperties(42L)));
    }

    @Test
    void userPropertiesLiveUnderJiraMeta() {
        User jane = container.getComponent(UserManager.class).getUser("jane");
        // Without a stored value the required hours per day read as "8".
        assertEquals("8", propertyService.getRequiredUserHoursPerDay(jane));
        propertyService.setJiraUserProperty(jane, "Tempo.hoursPerDay", "6");
        // The value sits in the user's property set under "jira.meta." plus the property name.
        assertEquals("6", container.getComponent(UserPropertyManager.class).getPropertySet(jane).getString("jira.meta.Tempo.hoursPerDay"));
        assertEquals("6", propertyService.getRequiredUserHoursPerDay(jane));
    }
}
