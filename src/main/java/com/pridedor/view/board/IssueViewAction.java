/*
 * Drives the issue board. getContextModel resolves the issue from the request, or else from the
 * user's recent issue history, and stores the model in a field. buildQuery, getAddButton and
 * getCurrentPathHtml later read that field, so getContextModel must run before them. Queries are
 * limited to that issue, optionally with its sub-tasks, and to the current user when the role
 * service allows only their own worklogs.
 */
package com.pridedor.view.board;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Sets;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.issue.IssueModel;
import com.pridedor.report.ReportTable;
import com.pridedor.service.roles.TempoRoleService;
import com.pridedor.view.AddButton;
import com.pridedor.view.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IssueViewAction extends TempoViewAction<IssueModel> {

    /**
     * Set only by getContextModel and read by later calls on the same instance.
     */
    IssueModel issueModel;

    private final TempoRoleService tempoRoleService;

    private final UserIssueHistoryManager userIssueHistoryManager;

    public IssueViewAction(TempoServiceFactory factory, JiraAuthenticationContext jiraAuthenticationContext, WebResourceManager webResourceManager, TempoRoleService tempoRoleService, UserIssueHistoryManager userIssueHistoryManager) {
        super(factory, jiraAuthenticationContext, webResourceManager);
        this.tempoRoleService = tempoRoleService;
        this.userIssueHistoryManager = userIssueHistoryManager;
    }

    @Override
    GroupResult groupResultForTimesheet(Result searchResult, IssueModel contextModel, Context context) {
        // With sub-tasks included, rows are split by issue first so parent and sub-task work stay
        // apart; otherwise there is one issue and grouping by user is enough.
        if (contextModel.isIncludeSubTasks()) {
            return searchResult.groupBy("issue", "user");
        }
        else {
            return searchResult.groupBy("user");
        }
    }

    @Override
    GroupResult groupResultForCalendar(Result searchResult, IssueModel contextModel, Context context) {
        return searchResult.groupBy("date", "activity_planned", "user");
    }

    @Override
    GroupResult groupResultForReport(Result searchResult, IssueModel contextModel, Context context) {
        return searchResult.groupBy("issue", "author", "worklog");
    }

    @Override
    void buildTableForReports(ReportTable.Builder tableBuilder, IssueModel contextModel) {
        tableBuilder.addColumn("issue");
        // The empty column makes three report columns, as the other boards' reports have.
        tableBuilder.addColumn("author").addEmptyColumn();
    }

    @Override
    protected Query buildQuery(Query query, Context context, IssueModel contextModel) {
        if (tempoRoleService.userCanOnlyViewOwnWorklogs(context.getUser(), context.getProject())) {
            query.whereUser(context.getUser());
        }

        // Without an issue the board shows no worklogs.
        if (contextModel.getIssue() == null) {
            return query.whereIssues(Sets.<Long>newHashSet());
        }

        // The value comes from the request parameter or the saved preference; anything
        // parseBoolean does not read as true, null included, means false.
        boolean includeSubTasks = Boolean.parseBoolean(context.getParamOrPreferenceCheckbox("subtasks"));
        if (includeSubTasks) {
            // The flag is set on the stored model, which groupResultForTimesheet then reads to
            // choose per-issue grouping.
            issueModel.setIncludeSubTasks(true);
            Collection<Issue> subTasks = contextModel.getIssue().getSubTaskObjects();
            List<Issue> issues = new ArrayList<Issue>();
            // The parent issue goes first, then its sub-tasks, all in one issue condition.
            issues.add(contextModel.getIssue());
            issues.addAll(subTasks);
            return query.whereIssues(issues);

        } else {
            return query.whereIssue(contextModel.getIssue());
        }
    }


    @Override
    protected IssueModel getContextModel(Context context) {
        String issueKey = context.get("issue");
        Iterator<Issue> issueHistory = userIssueHistoryManager.getShortIssueHistory(context.getUser()).iterator();
        Issue issue;
        // Without an issue key, fall back to the user's most recently viewed issue
        if (StringUtils.isBlank(issueKey) && issueHistory.hasNext()) {
            issue = issueHistory.next();
        } else {
            // This branch is also taken when the key is blank and the history is empty, so the
            // lookup is then made with the blank key.
            issue = getFactory().getIssueManager().getIssueObject(issueKey);
        }
        issueModel = new IssueModel(context, issue);
        return issueModel;
    }

    @Override
    public AddButton getAddButton() {
        // There is no button without a resolved issue; otherwise the button opens the add-hours
        // page for that issue's id.
        if (issueModel.getIssue() == null)
            return null;

        return new AddButton("tempo.button.logWork",
                "issueaction-tempo-add-hours-on-issue",
                "tempo-add-button",
                "/secure/TempoAddHours!default.jspa?id=" + issueModel.getIssue().getId());
    }

    @Override
    public boolean isViewingMultipleUsersView() {
        return true;
    }

    @Override
    public String getCurrentPathHtml() {
        String path = super.getCurrentPathHtml();
        path += issueModel.getNavigationHtml();
        return path;
    }
}
