// Stand-in for the issue tracker host: time logged on an issue.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/**
 * A worklog; the author is the user's key, the time spent is in seconds.
 */
public class Worklog {

    private final Long id;
    private final Issue issue;
    private final String author;
    private final String comment;
    private final String groupLevel;
    private final Long roleLevelId;
    private final Date startDate;
    private final Long timeSpent;

    /**
     * Takes no created or updated time, though the stored rows carry them and Jira's Worklog
     * offers getCreated and getUpdated.
     */
    public Worklog(Long id, Issue issue, String author, String comment, String groupLevel, Long roleLevelId, Date startDate, Long timeSpent) {
        this.id = id;
        this.issue = issue;
        this.author = author;
        this.comment = comment;
        this.groupLevel = groupLevel;
        this.roleLevelId = roleLevelId;
        this.startDate = startDate;
        this.timeSpent = timeSpent;
    }

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return issue;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public String getGroupLevel() {
        return groupLevel;
    }

    public Long getRoleLevelId() {
        return roleLevelId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }
}
