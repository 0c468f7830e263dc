package com.pridedor.issue;

import com.atlassian.jira.issue.Issue;
import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;

/**
 * The issue board: one issue, with its sub-tasks when asked. The issue is null when no key was
 * given and the user viewed no issue.
 */
public class IssueModel extends ContextModel {

    private final Issue issue;
    private boolean includeSubTasks;

    public IssueModel(Context context, Issue issue) {
        super(context);
        this.issue = issue;
    }

    @Override
    public String getAlias() {
        return "TempoIssueBoard";
    }

    @Override
    public String getHeader() {
        return issue == null ? getText("tempo.issues.issue") : issue.getKey();
    }

    @Override
    public String getNavigationHtml() {
        return issue == null ? "" : navigationParam("issue", issue.getKey());
    }

    @Override
    public String getSubType() {
        return "tempo.issues.issue";
    }

    public Issue getIssue() {
        return issue;
    }

    public boolean isIncludeSubTasks() {
        return includeSubTasks;
    }

    public void setIncludeSubTasks(boolean includeSubTasks) {
        this.includeSubTasks = includeSubTasks;
    }
}
