package com.pridedor.view.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.Query;
import com.pridedor.view.Context;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the search criteria from the request and adds them to the search board's query: "user" (a
 * user name), "project" (the id or key of one of the user's projects), "issue" (an issue key) and
 * "searchType" ("invalid" for only the invalid worklogs).
 */
public class SearchViewHelper {

    private final TempoServiceFactory factory;

    public SearchViewHelper(TempoServiceFactory factory) {
        this.factory = factory;
    }

    public SearchModel getContextModel(Context context) {
        SearchModel.SearchType searchType = "invalid".equals(context.get("searchType")) ? SearchModel.SearchType.invalid : SearchModel.SearchType.normal;
        String userName = context.get("user");
        User user = StringUtils.isBlank(userName) ? null : factory.getUserManager().getUser(userName);
        String issueKey = context.get("issue");
        Issue issue = StringUtils.isBlank(issueKey) ? null : factory.getIssueManager().getIssueObject(issueKey);
        return new SearchModel(context, searchType, user, getProject(context, context.get("project")), issue);
    }

    /**
     * Adds the criteria. The user criterion applies only for admins, whom the board does not already
     * limit to their own worklogs.
     */
    public void buildQuery(Query query, Context context, SearchModel model) {
        if (model.getUser() != null && context.isAdmin()) {
            query.whereUser(model.getUser());
        }
        if (model.getProject() != null) {
            query.whereProject(model.getProject());
        }
        if (model.getIssue() != null) {
            query.whereIssue(model.getIssue());
        }
    }

    private Project getProject(Context context, String project) {
        if (StringUtils.isBlank(project)) {
            return null;
        }
        for (Project p : context.getProjects()) {
            if (project.equals(String.valueOf(p.getId())) || project.equalsIgnoreCase(p.getKey())) {
                return p;
            }
        }
        return null;
    }
}
