package com.pridedor.issue.service;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Turns the text a user types into the Lucene query that narrows a saved filter's issues. The text
 * is matched against the issue key, summary and description; a blank text matches every issue.
 */
public class IssueSearchHelper {

    private static final String[] FIELDS = {"key", "summary", "description"};

    public Query createQuery(String queryString) throws ParseException {
        if (StringUtils.isBlank(queryString)) {
            return new MatchAllDocsQuery();
        }
        return new MultiFieldQueryParser(FIELDS, new StandardAnalyzer()).parse(queryString.toLowerCase());
    }
}
