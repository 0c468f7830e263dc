/*
 * Builds one activity cell per internal issue, in the order the issue service returns them. It
 * passes null for the viewing user, and null for the context and user result.
 */
package com.pridedor.issue;

import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.ActivityCell;

import java.util.List;

/**
 * The activities of the internal issues, offered on the planning form.
 */
public class InternalService {

    private final TempoServiceFactory factory;

    public InternalService(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public List<ActivityCell> getActivityCells() {
        List<ActivityCell> activities = Lists.newArrayList();
        for (Issue issue : factory.getIssueService().getInternalIssues(null)) {
            activities.add(factory.getProjectService().getActivity(null, null, issue));
        }
        return activities;
    }
}
