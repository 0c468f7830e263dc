/*
 * Tests moving a whole worklog to another issue and splitting hours off one, through moveWorklog,
 * splitWorklog and the combined updateWorklog form. Before each test, jane is signed in, and
 * attributes and billed hours are saved on seed worklogs 10000 and 10001, so each test can see
 * which properties follow the worklog. The worklogs helper lists an issue's rows with their
 * properties and then its remaining estimate, so one list comparison checks both. Refused input is
 * checked to leave both issues unchanged.
 */
package is.origo.jira.plugin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.pridedor.issue.service.IssueService;
import com.pridedor.properties.PropertyService;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ofbiz.core.entity.GenericValue;

import standin.ContainerTest;

class WorklogsResourceMoveSplitTest extends ContainerTest {

    private final WorklogsResource resource = container.getComponent(WorklogsResource.class);
    private final PropertyService properties = container.getComponent(PropertyService.class);

    @BeforeEach
    void boot() {
        container.login("jane");
        // Seed worklogs 10000 (TST-1, 2h) and 10001 (TST-2, 8h) are jane's.
        properties.saveWorklogAttributes("loc=Home", 10000L);
        properties.saveWorklogBilledHours("3600", 10000L);
        properties.saveWorklogAttributes("loc=Office", 10001L);
        properties.saveWorklogBilledHours("7200", 10001L);
    }

    /** The issue's worklogs as "day seconds comment attributes billed", then its remaining estimate. */
    private List<String> worklogs(String issueKey) {
        Long issueId = container.getComponent(IssueService.class).getIssue(issueKey).getId();
        List<String> result = Lists.newArrayList();
        for (GenericValue row : container.getComponent(OfBizDelegator.class).findByAnd("Worklog", ImmutableMap.of("issue", issueId))) {
            long id = row.getLong("id");
            // The timestamp's first 10 characters are its yyyy-MM-dd day; an empty property shows
            // as an extra blank.
            result.add(row.getTimestamp("startdate").toString().substring(0, 10) + " " + row.getLong("timeworked") + " " + row.getString("body")
                    + " " + properties.getWorklogAttributeValue(id) + " " + properties.getWorklogBilledHoursValue(id));
        }
        // The estimate is added last, so it is always the final element, and it reads null when
        // the issue has none.
        result.add("estimate " + container.getComponent(IssueService.class).getIssue(issueKey).getEstimate());
        return result;
    }

    @Test
    void movesTheWholeWorklogWithAttributesAndBilledHours() throws Exception {
        assertEquals("true", answer(resource.moveWorklog(form("worklogId", "10000", "currentIssue", "TST-1", "moveIssueKey", "TST-5",
                "moveIssueRemainingEstimate", "1h", "moveWorklogAuthor", "jane"))));
        // TST-1 gets the moved 2h back on its 8h, giving 36000 s.
        assertEquals(Arrays.asList("estimate 36000"), worklogs("TST-1"));
        // The attributes and billed hours go with the moved worklog, and TST-5 takes the form's 1h
        // estimate.
        assertEquals(Arrays.asList("2026-12-01 7200 Login form layout loc=Home 3600", "estimate 3600"), worklogs("TST-5"));
    }

    @Test
    void splitsOffHoursWithAttributesButNotBilledHours() throws Exception {
        assertEquals("true", answer(resource.splitWorklog(form("splitWorklogId", "10001", "splitFromIssue", "TST-2", "splitIssue", "TST-5",
                "splitHours", "3h", "splitRemainingEstimate", "30m", "splitWorklogAuthor", "jane"))));
        // Splitting 3h off the 8h worklog leaves 5h, 18000 s, with both properties.
        assertEquals("2026-12-02 18000 Backup script review loc=Office 7200", worklogs("TST-2").get(0));
        // The 3h copy takes the attributes but not the billed hours, and TST-5's estimate becomes
        // the 30m given.
        assertEquals(Arrays.asList("2026-12-02 10800 Backup script review loc=Office ", "estimate 1800"), worklogs("TST-5"));
    }

    @Test
    void worklogFormMovesOrSplitsAndNeedsAnIssue() throws Exception {
        // Without an issue, the form answers on tempoIssueKey.
        assertEquals("false tempoIssueKey: Please choose an issue", answer(resource.updateWorklog(form("user", "jane", "formtype", "move"), "TST-1", "10000")));
        // An internal issue asks for no remaining estimate and keeps its own.
        assertEquals("true", answer(resource.updateWorklog(form("user", "jane", "formtype", "move", "issue", "OPS-1"), "TST-1", "10000")));
        // subList(1, 3) skips OPS-1's first row and keeps the moved worklog and the estimate.
        assertEquals(Arrays.asList("2026-12-01 7200 Login form layout loc=Home 3600", "estimate null"), worklogs("OPS-1").subList(1, 3));
        // Splitting off all of it leaves nothing on the old issue, and still carries no billed hours.
        assertEquals("true", answer(resource.updateWorklog(form("user", "jane", "formtype", "split", "issue", "TST-5", "time", "8h",
                "remainingEstimate", "0"), "TST-2", "10001")));
        // The 8h goes back onto TST-2's 2h estimate, giving 36000 s, and TST-5's estimate is set
        // to the form's 0.
        assertEquals(Arrays.asList("2026-12-01 14400 Backup logs  ", "estimate 36000"), worklogs("TST-2"));
        assertEquals(Arrays.asList("2026-12-02 28800 Backup script review loc=Office ", "estimate 0"), worklogs("TST-5"));
    }

    @Test
    void invalidInputChangesNothing() throws Exception {
        // The snapshot is compared at the end to show that no refused call wrote anything.
        List<String> before = worklogs("TST-1");
        String[] move = {"worklogId", "10000", "currentIssue", "TST-1", "moveIssueKey", "TST-5", "moveIssueRemainingEstimate", "1h", "moveWorklogAuthor", "jane"};
        String[] split = {"splitWorklogId", "10000", "splitFromIssue", "TST-1", "splitIssue", "TST-5", "splitHours", "1h", "splitRemainingEstimate", "1h",
                "splitWorklogAuthor", "jane"};
        // The arrays are edited in place between calls: in move, index 5 is the target issue and 7
        // the remaining estimate; in split, 5 is the target issue, 7 the hours and 9 the remaining
        // estimate.
        move[5] = "TST-99";
        assertEquals("false moveIssueKey: The issue is not valid", answer(resource.moveWorklog(form(move))));
        move[5] = "TST-5";
        move[7] = "";
        assertEquals("false moveIssueRemainingEstimate: Please enter the remaining estimate", answer(resource.moveWorklog(form(move))));
        // The issue and the worklog are checked for the signed-in user, whoever the form names as the author.
        container.getComponent(UserManager.class).addUser(new User("guest", "Guest", "guest@example.com"));
        container.login("guest");
        move[7] = "-1h";
        // All errors are collected into one answer, in issue, estimate and worklog order.
        assertEquals("false moveIssueKey: The selected user may not log work on this issue "
                + "moveIssueRemainingEstimate: The remaining estimate may not be negative worklogId: You may not change this worklog",
                answer(resource.moveWorklog(form(move))));
        container.login("jane");
        split[7] = "0";
        split[9] = "x";
        // Zero hours and an unreadable estimate are reported together.
        assertEquals("false splitHours: The time must be more than zero splitRemainingEstimate: The remaining estimate is not valid",
                answer(resource.splitWorklog(form(split))));
        split[7] = "1x";
        split[5] = "OPS-1";
        // On the internal OPS-1, the unreadable estimate is not reported, so only the bad hours
        // are.
        assertEquals("false splitHours: The time is not valid", answer(resource.splitWorklog(form(split))));
        assertEquals(before, worklogs("TST-1"));
        // TST-5 ends with no worklog and no estimate.
        assertEquals(Arrays.asList("estimate null"), worklogs("TST-5"));
    }
}
