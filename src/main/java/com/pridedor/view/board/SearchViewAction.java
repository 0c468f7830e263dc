/*
 * Drives the search board: a helper created in the constructor builds the model and adds the
 * search conditions. This class adds a user condition for non-admins and returns early for invalid
 * searches.
 */
package com.pridedor.view.board;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.pridedor.TempoServiceFactory;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.report.ReportTable;
import com.pridedor.view.Context;
import com.pridedor.view.search.SearchModel;
import com.pridedor.view.search.SearchViewHelper;

public class SearchViewAction extends TempoViewAction<SearchModel> {

    private SearchViewHelper searchHelper;

    public SearchViewAction(TempoServiceFactory factory, JiraAuthenticationContext jiraAuthenticationContext, WebResourceManager webResourceManager) {
        super(factory, jiraAuthenticationContext, webResourceManager);
        searchHelper = new SearchViewHelper(factory);
    }

    @Override
    protected Query buildQuery(Query query, Context context, SearchModel contextModel) {
        if (!context.isAdmin()) {
            query.whereUser(context.getUser());
        }

        // An invalid search returns the invalid filter at once, so the helper's conditions are
        // never added, though the user condition above remains.
        if (contextModel.getSearchType() == SearchModel.SearchType.invalid) {
            return query.filterByInvalid();
        }

        // The helper changes the query in place, and the same query object is returned afterwards.
        searchHelper.buildQuery(query, context, contextModel);
        return query;
    }

    @Override
    SearchModel getContextModel(Context context) {
        return searchHelper.getContextModel(context);
    }

    @Override
    protected GroupResult groupResultForTimesheet(Result searchResult, SearchModel contextModel, Context context) {
        // Admins see rows by user and then issue; non-admin queries already carry the user
        // condition, so grouping by issue alone is enough.
        if (context.isAdmin()) {
            return searchResult.groupBy("user", "issue");
        } else {
            return searchResult.groupBy("issue");
        }
    }

    @Override
    GroupResult groupResultForCalendar(Result searchResult, SearchModel contextModel, Context context) {
        return searchResult.groupBy("date", "author");
    }

    @Override
    GroupResult groupResultForReport(Result searchResult, SearchModel contextModel, Context context) {
        return searchResult.groupBy("author", "activity", "issue", "worklog");
    }

    @Override
    void buildTableForReports(ReportTable.Builder tableBuilder, SearchModel contextModel) {
        tableBuilder.addColumn("author").addColumn("activity").addColumn("issue");
    }

    @Override
    public boolean isViewingMultipleUsersView() {
        return true;
    }
}
