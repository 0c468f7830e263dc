package com.pridedor.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PluginContainer;

class TempoGlobalConfigImplTest {

    private PluginContainer container;
    private TempoGlobalConfigImpl config;

    @BeforeEach
    void boot() {
        container = PluginContainer.start();
        container.login("jane");
        config = (TempoGlobalConfigImpl) container.getComponent(TempoGlobalConfigService.class);
    }

    @AfterEach
    void stop() {
        container.stop();
    }

    @Test
    void settingsReadTheirDefaultUntilAValueIsStored() {
        assertTrue(config.isPlanningEnabled());
        assertFalse(config.isAdminCanLogWork());
        assertEquals(90, config.getNumberOfDaysAllowedIntoFuture());
        assertEquals(-1, config.getMaxHoursPerDayPerUser());
        assertEquals("No expression", config.getBillingValidationExpression());
        config.setPlanningEnabled(false);
        config.setAdminCanLogWork(true);
        config.setNumberOfDaysAllowedIntoFuture(3);
        config.setMaxHoursPerDayPerUser(10);
        config.setTempoProperty("Tempo.AllowLoggingOnClosedBillingKey", "yes");
        assertFalse(config.isPlanningEnabled());
        assertTrue(config.isAdminCanLogWork());
        assertEquals(3, config.getNumberOfDaysAllowedIntoFuture());
        assertEquals(10, config.getMaxHoursPerDayPerUser());
        assertFalse(config.isAllowLoggingOnClosedBillingKey());
    }

    @Test
    void allowedIpAddressesTakeSingleAddressesRangesAndWildcards() {
        assertFalse(config.isIpAddressOK("127.0.0.1"));
        config.setAllowedIpAddresses("127.0.0.1, 127.0.1.1-127.0.1.9,127.0.2.*");
        assertTrue(config.isIpAddressOK("127.0.0.1"));
        assertTrue(config.isIpAddressOK("127.0.1.9"));
        assertFalse(config.isIpAddressOK("127.0.1.10"));
        assertTrue(config.isIpAddressOK("127.0.2.200"));
        assertFalse(config.isIpAddressOK("127.0.3.1"));
    }

    @Test
    void apiTokenIsCreatedOnceAndExportFieldsAreNamed() {
        assertFalse(config.isTempoApiSecurityTokenSet());
        String token = config.getTempoApiSecurityToken();
        assertTrue(config.isTempoApiSecurityTokenSet());
        assertEquals(token, config.getTempoApiSecurityToken());
        config.setTempoProperty("Tempo.ExportCustomFieldIds", "10100,,99999");
        assertEquals(Collections.singletonMap(10100L, "Account"), config.getExportCustomFields());
    }

    @Test
    void dateTooFarIntoFutureCountsFromTheUsersToday() {
        // A zone whose date differs from the server's now, so the user's today is not the server's.
        String zone = LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(LocalDate.now()) ? "Etc/GMT+12" : "Etc/GMT-14";
        container.getComponent(UserPropertyManager.class)
                .getPropertySet(container.getComponent(JiraAuthenticationContext.class).getLoggedInUser())
                .setString("jira.user.timezone", zone);
        config.setNumberOfDaysAllowedIntoFuture(0);
        // Typed dates are parsed in the server's zone.
        LocalDate usersToday = LocalDate.now(ZoneId.of(zone));
        assertFalse(config.isDateTooFarIntoFuture(Date.from(usersToday.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant())));
        assertTrue(config.isDateTooFarIntoFuture(Date.from(usersToday.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())));
    }
}
