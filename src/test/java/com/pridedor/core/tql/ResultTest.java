package com.pridedor.core.tql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.ImmutableMap;
import com.pridedor.TempoServiceFactory;
import com.pridedor.account.Account;
import com.pridedor.core.DaySpan;
import com.pridedor.view.Context;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import standin.ContainerTest;

public class ResultTest extends ContainerTest {

    private final TempoServiceFactory factory = container.getComponent(TempoServiceFactory.class);
    private final User jane = factory.getUserManager().getUser("jane");

    private Query query(User user, String first, String last) {
        container.login("jane");
        return new Query(new Context(factory, jane)).whereUser(user)
                .whereDays(new DaySpan(factory, Timestamp.valueOf(first + " 00:00:00"), Timestamp.valueOf(last + " 00:00:00")));
    }

    private Result search(Query query) {
        return factory.getTqlSearchService().search(jane, query);
    }

    private void log(String issue, String day, long seconds) {
        container.getComponent(WorklogManager.class).create(factory.getIssueManager().getIssueObject(issue), "jane", "",
                Timestamp.valueOf(day + " 10:00:00"), seconds, null, null);
    }

    /** Each top section's value (issue key or user key) with its worked seconds. */
    public static Map<String, Long> totals(GroupResult result) {
        Map<String, Long> totals = new TreeMap<String, Long>();
        for (Section section : result.getSections()) {
            Object value = section.getValue();
            String name = value instanceof IssueCell ? ((IssueCell) value).getIssue().getKey()
                    : value instanceof UserResult ? ((UserResult) value).getUserKey() : String.valueOf(value);
            totals.put(name, section.getTotal());
        }
        return totals;
    }

    @Test
    void requiredTimeFollowsTheUsersWorkloadSchemeAndHolidaysUpToToday() {
        OfBizDelegator delegator = container.getComponent(OfBizDelegator.class);
        delegator.createValue("TempoWorkloadScheme", ImmutableMap.<String, Object>builder().put("id", 2L).put("name", "Half")
                .put("defaultScheme", "false").put("monday", 14400L).put("tuesday", 14400L).put("wednesday", 14400L)
                .put("thursday", 14400L).put("friday", 14400L).put("saturday", 0L).put("sunday", 0L).build());
        delegator.createValue("TempoWorkloadSchemeMember", ImmutableMap.<String, Object>of("id", 1L, "schemeId", 2L, "member", "john"));

        // Monday 21 to Sunday 27 December: Christmas Eve requires 4h, Christmas Day nothing.
        Query query = query(jane, "2026-12-21", "2026-12-27").withToday(Timestamp.valueOf("2026-12-23 10:00:00"));
        UserResult janes = search(query).getUserResult(jane);
        assertEquals(3 * 28800L + 14400L, janes.getRequired());
        assertEquals(3 * 28800L, janes.getRequiredToday());
        User john = factory.getUserManager().getUser("john");
        assertEquals(4 * 14400L, search(query(john, "2026-12-21", "2026-12-27")).getUserResult(john).getRequired());
    }

    @Test
    void rowsAreSkippedOutsideTheSpanWithoutTimeOrOutsideTheAccountFilter() {
        log("TST-1", "2026-11-30", 600L);
        log("TST-1", "2026-12-04", 0L);
        log("TST-2", "2026-12-03", 1800L);
        Result all = search(query(jane, "2026-12-01", "2026-12-31"));
        assertEquals(3, all.getRows().size());
        assertEquals(7200L + 28800L + 1800L, all.getUserResult(jane).getWorked());

        // Only TST-1 carries the account ACME; TST-2 has none.
        Query acme = query(jane, "2026-12-01", "2026-12-31").whereAccounts(Collections.singleton(new Account("ACME", "Acme Ltd")));
        assertEquals("{TST-1=7200}", totals(search(acme).groupBy("issue", "worklog")).toString());
    }

    @Test
    void rowsGroupBySectionsWithTotalsPerSectionAndDayAndClosedIssuesTogether() {
        log("TST-4", "2026-12-04", 3600L);
        GroupResult grouped = search(query(jane, "2026-12-01", "2026-12-31").groupClosed(true))
                .groupBy("issue", "worklog");
        assertEquals("{TST-1=7200, TST-2=28800, closed=3600}", totals(grouped).toString());
        for (Section section : grouped.getSections()) {
            assertEquals(GroupResult.CLOSED.equals(section.getValue()) ? 0 : 1, section.getSections().size());
        }
        assertEquals(39600L, grouped.getTotal());
        assertEquals(28800L, grouped.getDays().get(1).getSeconds());
        assertEquals(3600L, grouped.getDays().get(3).getSeconds());

        Result shown = search(query(jane, "2026-12-01", "2026-12-31"));
        assertEquals("{TST-1=7200, TST-2=28800, TST-4=3600}", totals(shown.groupBy("issue")).toString());
        assertEquals(3600L, shown.groupBy("date").getSections().get(2).getDays().get(3).getSeconds());
    }
}
