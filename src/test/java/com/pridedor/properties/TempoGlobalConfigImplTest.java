/*
 * Exercises the global Tempo settings: defaults until a value is stored, the API token made on
 * first read, the custom field list for export, allowed client addresses, and the future-date
 * limit counted from the user's own date. Each test runs as jane.
 */
package com.pridedor.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class TempoGlobalConfigImplTest extends ContainerTest {

    /**
     * Cast to the implementation for its setters and setTempoProperty.
     */
    private final TempoGlobalConfigImpl config = (TempoGlobalConfigImpl) container.getComponent(TempoGlobalConfigService.class);

    @BeforeEach
    void login() {
        container.login("jane");
    }

    @Test
    void settingsReadTheirDefaultUntilAValueIsStoredAndTheTokenIsMadeOnce() {
        assertTrue(config.isPlanningEnabled());
        assertEquals(90, config.getNumberOfDaysAllowedIntoFuture());
        config.setPlanningEnabled(false);
        config.setNumberOfDaysAllowedIntoFuture(3);
        assertFalse(config.isPlanningEnabled());
        assertEquals(3, config.getNumberOfDaysAllowedIntoFuture());
        // The token is made on first read, and the next read gives the same one.
        String token = config.getTempoApiSecurityToken();
        assertFalse(StringUtils.isBlank(token));
        assertEquals(token, config.getTempoApiSecurityToken());
        config.setTempoProperty("Tempo.ExportCustomFieldIds", "10100,,99999");
        // Of "10100,,99999" only 10100 is kept, mapped to its field name; the empty entry and
        // 99999 are left out.
        assertEquals("{10100=Account}", config.getExportCustomFields().toString());
    }

    @Test
    void allowedIpAddressesTakeSingleAddressesAndRanges() {
        assertFalse(config.isIpAddressOK("127.0.0.1"));
        // Spaces around entries are trimmed.
        config.setAllowedIpAddresses("127.0.0.1, 127.0.1.1-127.0.1.9,127.0.2.*");
        assertTrue(config.isIpAddressOK("127.0.0.1") && config.isIpAddressOK("127.0.1.9") && config.isIpAddressOK("127.0.2.200"));
        // One past the range end is refused.
        assertFalse(config.isIpAddressOK("127.0.1.10"));
    }

    @Test
    void dateTooFarIntoFutureCountsFromTheUsersToday() {
        // A zone whose date is not the server's, with typed dates parsed in the server's zone.
        String zone = LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(LocalDate.now()) ? "Etc/GMT+12" : "Etc/GMT-14";
        container.getComponent(UserPropertyManager.class).getPropertySet(container.getComponent(UserManager.class).getUser("jane"))
                .setString("jira.user.timezone", zone);
        // With zero days allowed, only the user's today and earlier pass.
        config.setNumberOfDaysAllowedIntoFuture(0);
        LocalDate today = LocalDate.now(ZoneId.of(zone));
        // Noon of the user's today, turned into a server-zone instant, is allowed.
        assertFalse(config.isDateTooFarIntoFuture(Date.from(today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant())));
        // The start of the user's tomorrow is already too far.
        assertTrue(config.isDateTooFarIntoFuture(Date.from(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())));
    }
}
