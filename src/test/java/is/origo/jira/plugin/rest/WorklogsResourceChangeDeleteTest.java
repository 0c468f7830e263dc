/*
 * Tests editing and deleting an existing worklog through WorklogsResource: its date, description,
 * hours and billed hours, then delete and removeWorklog. Each test signs in as jane, changes the
 * seed worklog by form, and reads it back through WorklogManager and the issue estimate. A refused
 * change is checked to leave the stored worklog as it was, and the per-day maximum and permission
 * checks are covered alongside.
 */
package is.origo.jira.plugin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.pridedor.issue.service.IssueService;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigImpl;
import com.pridedor.properties.TempoGlobalConfigService;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ContainerTest;

/** Seed worklog 10000: jane, TST-1 (estimate 8h), 2h on 01/Dec/26; jane has 8h on 02/Dec/26. */
class WorklogsResourceChangeDeleteTest extends ContainerTest {

    private final WorklogsResource resource = container.getComponent(WorklogsResource.class);
    private final TempoGlobalConfigImpl config = (TempoGlobalConfigImpl) container.getComponent(TempoGlobalConfigService.class);
    private final PropertyService properties = container.getComponent(PropertyService.class);

    @BeforeEach
    void login() {
        container.login("jane");
    }

    private String hours(String type, String hours) throws Exception {
        // hourType picks whether worklogHours sets the time spent ("time") or the billed hours
        // ("billedTime").
        return answer(resource.updateWorklogHours(form("worklogId", "10000", "hourType", type, "worklogHours", hours)));
    }

    /** Worklog 10000 as "date seconds comment", null once deleted. */
    private String worklog() {
        Worklog worklog = container.getComponent(WorklogManager.class).getById(10000L);
        // A deleted worklog comes back as null, which the delete tests assert; the time spent is
        // in seconds.
        return worklog == null ? null : new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).format(worklog.getStartDate()) + " "
                + worklog.getTimeSpent() + " " + worklog.getComment();
    }

    private Long estimate(String issueKey) {
        return container.getComponent(IssueService.class).getIssue(issueKey).getEstimate();
    }

    @Test
    void dateChangesAfterDateAndMaxHoursChecks() throws Exception {
        // A valid new date moves the worklog to 03/Dec and keeps its 2h and its comment.
        assertEquals("true", answer(resource.updateWorklogDate(form("worklogId", "10000", "worklogDate", "03/Dec/26"))));
        assertEquals("03/Dec/26 7200 Login form layout", worklog());
        assertEquals("false dateField: The date is not valid", answer(resource.updateWorklogDate(form("worklogId", "10000", "worklogDate", "32/Dec/26"))));
        config.setMaxHoursPerDayPerUser(9);
        // Moving the 2h worklog back onto 02/Dec, where jane has 8h, would make 10h, more than 9h,
        // so the date stays 03/Dec.
        assertEquals("false time: Too many hours on one day: Wednesday, 02/Dec/26: 8h+2h is more than 9h",
                answer(resource.updateWorklogDate(form("worklogId", "10000", "worklogDate", "02/Dec/26"))));
        assertEquals("03/Dec/26 7200 Login form layout", worklog());
    }

    @Test
    void emptyDescriptionIsRefusedUnlessOptional() throws Exception {
        // An empty description is refused; once it is optional, the empty text is replaced by a
        // default naming the issue.
        assertEquals("false commentField: Please enter a description", answer(resource.updateWorklogDescription(form("worklogId", "10000", "worklogDescription", ""))));
        assertEquals("true", answer(resource.updateWorklogDescription(form("worklogId", "10000", "worklogDescription", "Second pass"))));
        assertEquals("01/Dec/26 7200 Second pass", worklog());
        config.setDescriptionOptional(true);
        assertEquals("true", answer(resource.updateWorklogDescription(form("worklogId", "10000", "worklogDescription", ""))));
        assertEquals("01/Dec/26 7200 Working on issue TST-1", worklog());
    }

    @Test
    void hoursChangeTheTimeAndEstimateWithinTheChecks() throws Exception {
        assertEquals("true", hours("time", "3h"));
        assertEquals("01/Dec/26 10800 Login form layout", worklog());
        // Raising 2h to 3h takes the extra 1h from TST-1's 8h estimate: 28800 − 3600.
        assertEquals(Long.valueOf(28800 - 3600), estimate("TST-1"));
        // An internal issue keeps its estimate: 10003 is john's 1h 30m on OPS-1.
        container.login("john");
        container.getComponent(IssueService.class).getIssue("OPS-1").setEstimate(3600L);
        assertEquals("true", answer(resource.updateWorklogHours(form("worklogId", "10003", "hourType", "time", "worklogHours", "2h"))));
        assertEquals(Long.valueOf(3600), estimate("OPS-1"));
        container.login("jane");
        // 0 is refused here; only a move or split of the whole worklog deletes it.
        assertEquals("false time: The time must be more than zero", hours("time", "0"));
        config.setMaxHoursPerDayPerUser(9);
        // The message splits the day into what is logged, 3h, and what the change adds, 10h − 3h =
        // 7h.
        assertEquals("false time: Too many hours on one day: Tuesday, 01/Dec/26: 3h+7h is more than 9h", hours("time", "10h"));
        assertEquals("01/Dec/26 10800 Login form layout", worklog());
    }

    @Test
    void billedHoursAreStoredAndClearedWhenEqualToSpent() throws Exception {
        // 4h billed on a 2h worklog is stored as 14400 s; setting it back to 2h, the time spent,
        // clears the value.
        assertEquals("true", hours("billedTime", "4h"));
        assertEquals("14400", properties.getWorklogBilledHoursValue(10000L));
        assertEquals("true", hours("billedTime", "2h"));
        assertEquals("", properties.getWorklogBilledHoursValue(10000L));
    }

    @Test
    void deleteAndRemoveDropTheWorklogAndItsPropertiesAndAdjustTheEstimate() throws Exception {
        // Both properties are saved first so that the delete can be seen to drop them too.
        properties.saveWorklogAttributes("loc=Home", 10000L);
        properties.saveWorklogBilledHours("3600", 10000L);
        // Deleting the 2h worklog gives its time back to the estimate, 28800 + 7200, and both
        // properties then read empty.
        assertEquals(200, resource.delete(form(), "TST-1", "10000").getStatus());
        assertNull(worklog());
        assertEquals(Long.valueOf(28800 + 7200), estimate("TST-1"));
        assertEquals("", properties.getWorklogAttributeValue(10000L) + properties.getWorklogBilledHoursValue(10000L));

        // 10003: john's 1h 30m on the internal issue OPS-1
        container.login("john");
        container.getComponent(IssueService.class).getIssue("OPS-1").setEstimate(3600L);
        // Removing a worklog on the internal OPS-1 leaves its 3600 estimate unchanged.
        assertEquals(200, resource.removeWorklog(form("worklogId", "10003", "issueKey", "OPS-1")).getStatus());
        assertNull(container.getComponent(WorklogManager.class).getById(10003L));
        assertEquals(Long.valueOf(3600), estimate("OPS-1"));
    }

    @Test
    void userWithoutPermissionChangesNothing() throws Exception {
        // john may edit only his own worklogs; lead may edit all of them.
        container.login("john");
        // Each refused edit names its own form field, and the billed hours stay empty.
        assertEquals("false commentField: You may not change this worklog",
                answer(resource.updateWorklogDescription(form("worklogId", "10000", "worklogDescription", "Mine"))));
        assertEquals("false dateField: You may not change this worklog", answer(resource.updateWorklogDate(form("worklogId", "10000", "worklogDate", "03/Dec/26"))));
        assertEquals("false billedTime: You may not change this worklog", hours("billedTime", "5h"));
        assertEquals("", properties.getWorklogBilledHoursValue(10000L));
        // A delete by john throws instead of answering false.
        assertThrows(RuntimeException.class, () -> resource.delete(form(), "TST-1", "10000"));
        container.login(null);
        // With no user, removeWorklog still answers 200 but leaves the worklog in place.
        assertEquals(200, resource.removeWorklog(form("worklogId", "10000", "issueKey", "TST-1")).getStatus());
        assertEquals("01/Dec/26 7200 Login form layout", worklog());
        container.login("lead");
        // lead may change jane's billed hours.
        assertEquals("true", hours("billedTime", "5h"));
    }
}
