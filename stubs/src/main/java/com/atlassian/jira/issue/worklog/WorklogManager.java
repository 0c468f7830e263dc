// Stand-in for the issue tracker host: the worklogs, kept as "Worklog" rows of the entity store.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Rows: id, issue (issue id), author (user key), body, startdate, timeworked (seconds), created,
 * updated, grouplevel, rolelevel.
 */
public class WorklogManager {

    private static final String ENTITY = "Worklog";

    /**
     * The worklog with that id; null for an unknown id.
     */
    public Worklog getById(Long id) {
        GenericValue row = id == null ? null : delegator().findByPrimaryKey(ENTITY, ImmutableMap.of("id", id));
        if (row == null) {
            return null;
        }
        Issue issue = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class).getIssueObject(row.getLong("issue"));
        return new Worklog(row.getLong("id"), issue, row.getString("author"), row.getString("body"), row.getString("grouplevel"),
                row.getLong("rolelevel"), row.getTimestamp("startdate"), row.getLong("timeworked"));
    }

    /**
     * Stores the row only; Jira's create takes a whole worklog plus a new remaining estimate and
     * an event flag, and applies both.
     */
    public Worklog create(Issue issue, String author, String comment, Date startDate, long timeSpent, String groupLevel, Long roleLevelId) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Map<String, Object> fields = Maps.newHashMap();
        fields.put("issue", issue.getId());
        fields.put("author", author);
        fields.put("created", now);
        GenericValue row = delegator().createValue(ENTITY, write(fields, comment, startDate, timeSpent, groupLevel, roleLevelId, now));
        return getById(row.getLong("id"));
    }

    public Worklog update(Worklog worklog, String comment, Date startDate, long timeSpent, String groupLevel, Long roleLevelId) {
        GenericValue row = delegator().findByPrimaryKey(ENTITY, ImmutableMap.of("id", worklog.getId()));
        Map<String, Object> fields = write(row.getAllFields(), comment, startDate, timeSpent, groupLevel, roleLevelId, new Timestamp(System.currentTimeMillis()));
        delegator().store(new GenericValue(delegator(), ENTITY, fields));
        return getById(worklog.getId());
    }

    /**
     * Removes the row only, false when none is found; Jira's delete also takes a new remaining
     * estimate and an event flag.
     */
    public boolean delete(Worklog worklog) {
        GenericValue row = delegator().findByPrimaryKey(ENTITY, ImmutableMap.of("id", worklog.getId()));
        return row != null && delegator().removeValue(row) == 1;
    }

    private static Map<String, Object> write(Map<String, Object> fields, String comment, Date startDate, long timeSpent, String groupLevel,
                                             Long roleLevelId, Timestamp updated) {
        fields.put("body", comment);
        fields.put("startdate", new Timestamp(startDate.getTime()));
        fields.put("timeworked", timeSpent);
        fields.put("grouplevel", groupLevel);
        fields.put("rolelevel", roleLevelId);
        fields.put("updated", updated);
        return fields;
    }

    private static OfBizDelegator delegator() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(OfBizDelegator.class);
    }
}
