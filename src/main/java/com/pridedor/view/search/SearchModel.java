/*
 * Carries the search board's criteria as fields fixed at construction. It turns them into
 * navigation parameters, so links off the board repeat the same search. SearchViewHelper builds it
 * from the request parameters and later reads the getters to add the criteria to the query.
 */
package com.pridedor.view.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.pridedor.view.Context;
import com.pridedor.view.ContextModel;

/**
 * The search board: worklogs matching the given user, project and issue, or only the invalid
 * worklogs. A criterion left empty is null.
 */
public class SearchModel extends ContextModel {

    public enum SearchType {
        /**
         * The constant names double as the "searchType" parameter value: SearchViewHelper matches
         * the string "invalid", and anything else is normal.
         */
        normal, invalid
    }

    private final SearchType searchType;
    private final User user;
    private final Project project;
    private final Issue issue;

    public SearchModel(Context context, SearchType searchType, User user, Project project, Issue issue) {
        super(context);
        this.searchType = searchType;
        this.user = user;
        this.project = project;
        this.issue = issue;
    }

    @Override
    public String getAlias() {
        return "TempoSearchBoard";
    }

    @Override
    public String getHeader() {
        return getText("tempo.advanced");
    }

    @Override
    public String getNavigationHtml() {
        // The search type is written only when it is invalid, because a missing parameter already
        // means normal. User name, project and issue key follow, in that order and only when set.
        // A normal search on one project writes only the project parameter.
        String html = searchType == SearchType.invalid ? navigationParam("searchType", searchType) : "";
        if (user != null) {
            html += navigationParam("user", user.getName());
        }
        if (project != null) {
            // The project is written by id. SearchViewHelper.getProject accepts an id or a key, so
            // the link finds the same project again.
            html += navigationParam("project", project.getId());
        }
        if (issue != null) {
            html += navigationParam("issue", issue.getKey());
        }
        return html;
    }

    @Override
    public String getSubType() {
        return "tempo.advanced";
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public User getUser() {
        return user;
    }

    public Project getProject() {
        return project;
    }

    public Issue getIssue() {
        return issue;
    }
}
