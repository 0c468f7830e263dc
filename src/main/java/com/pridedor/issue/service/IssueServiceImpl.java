/*
 * Finds Jira issues for callers and gathers them per user from several sources: key lookup through
 * the issue manager, JQL searches for watched, assigned or listed-by-id issues, saved filters, a
 * comma-separated "internal" property list, and the issue picker. getIssuesForUser merges these
 * sources into one set. doHoursGoToAccountingSystem decides whether hours are billable from a
 * configured expression. It rewrites each custom-field and standard-field name in that expression
 * as true or false, checks that only boolean operators remain, and evaluates the result with a
 * BeanShell interpreter. setOriginalEstimate changes an issue's estimate through Jira's
 * validate-then-update issue service and throws when either step fails.
 */
package com.pridedor.issue.service;

import bsh.Interpreter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.IssuePickerResults;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.common.TempoStringUtils;
import com.pridedor.core.view.api.IsJira6;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigService;

import is.origo.jira.plugin.admin.configuration.services.WorklogAttributeManager;
import is.origo.jira.plugin.common.CommonModel;
import is.origo.jira.plugin.common.TempoWorklogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IssueServiceImpl implements IssueService
{
	private final Logger log = Logger.getLogger(this.getClass());

	private PropertyService propertyService;
	private SearchService searchService;
	private PermissionManager permissionManager;
	private IssueManager issueManager;
	private SearchProvider searchProvider;
	private SearchRequestService searchRequestService;
	private CustomFieldManager customFieldManager;
	private TempoGlobalConfigService globalConfigService;
	private JiraAuthenticationContext jiraAuthenticationContext;
	private WorklogAttributeManager worklogAttributeManager;
	/**
	 * The class's own interface is also named IssueService, so Jira's service has to be written
	 * with its full package name here and wherever its nested result types are used.
	 */
	private final com.atlassian.jira.bc.issue.IssueService jiraIssueService;
	private final IssuePickerSearchService issuePickerSearchService;
    
    /**
     * Compares the numeric sequence of the issue's status against two fixed values, not the status
     * id or name, so the result depends on how statuses are ordered.
     */
    public static boolean isIssueClosedOrResolved(Issue issue)
    {
    	Long issueStatus = issue.getStatusObject().getSequence();
    	return ( issueStatus==6L || issueStatus==5L );
    }
	

	public IssueServiceImpl(PropertyService propertyService, SearchService searchService, IssueManager issueManager,
			PermissionManager permissionManager, SearchProvider searchProvider,
			SearchRequestService searchRequestService, CustomFieldManager customFieldManager,
			TempoGlobalConfigService globalConfigService, JiraAuthenticationContext jiraAuthenticationContext,
			WorklogAttributeManager worklogAttributeManager, com.atlassian.jira.bc.issue.IssueService jiraIssueService,
			IssuePickerSearchService issuePickerSearchService)
	{
		this.propertyService = propertyService;
		this.searchService = searchService;
		this.issueManager = issueManager;
		this.permissionManager = permissionManager;
		this.searchProvider = searchProvider;
		this.searchRequestService = searchRequestService;
		this.customFieldManager = customFieldManager;
		this.globalConfigService = globalConfigService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.worklogAttributeManager = worklogAttributeManager;
		this.jiraIssueService = jiraIssueService;
		this.issuePickerSearchService = issuePickerSearchService;
	}

	@Override
	public Issue getIssue(String issueKey)
	{
		// Keys are upper-cased before lookup, so "abc-1" and "ABC-1" find the same issue; a null
		// key returns null without calling the manager.
		if (issueKey != null) {
			return issueManager.getIssueObject(issueKey.toUpperCase());
		}
		return null;
	}

	@Override
	public boolean isEditable(Issue issue)
	{
		return issueManager.isEditable(issue);
	}

	@Override
	public String getIssueSummary(String issueKey)
	{
		Issue issue = getIssue(issueKey);
		if (issue != null)
		{
			return issue.getSummary();
		}
		// An unknown or null key gives an empty string rather than null.
		return "";
	}

	@Override
	public boolean isIssueValid(String issueKey)
	{
		// Valid only means the key resolves to an existing issue, so a null or unknown key gives
		// false.
		return getIssue(issueKey) != null;
	}

	@Override
	public boolean isIssueParent(String issueKey)
	{
		Issue issue = getIssue(issueKey);
		// Needs a key that resolves to an issue; the result is true when the issue has one or more
		// sub-tasks.
		return !(issue.getSubTaskObjects().isEmpty());
	}

	@Override
	public boolean isIssueInternal(String issueKey)
	{
		if (StringUtils.isBlank(issueKey)) { return false; }
		String internalList = propertyService.getIssueList("internal");
		// Matching is exact against the split list, with no trimming or upper-casing. With the
		// list "ABC-1,ABC-2", "ABC-2" gives true, but "abc-2" and " ABC-2" give false, unlike
		// getIssue, which upper-cases.
		return (internalList != null && Sets.newHashSet(internalList.split(",")).contains(issueKey));
	}

	@Override
	public List<Issue> getInternalIssues(User viewUser)
	{
		String internalList = propertyService.getIssueList("internal");
		List<Issue> internalIssues = Lists.newArrayList();

		// No stored list gives an empty, modifiable list.
		if (internalList == null) { return internalIssues; }

		String[] allInternalIssues = internalList.split(",");

		for (String issueKey : allInternalIssues)
		{
			Issue issue = getIssue(issueKey);
			// Listed keys that no longer resolve to an issue are dropped without any log entry.
			if (issue != null)
			{
				// A null viewUser skips the permission check, so every resolvable listed issue is
				// returned; otherwise viewUser must hold permission 20 on that issue.
				if (viewUser == null || permissionManager.hasPermission(20, issue, viewUser))
				{
					internalIssues.add(issue);
				}
			}
		}

		return internalIssues;
	}

	@Override
	public List<Issue> getWatchedIssues(User viewUser, User currentUser)
	{
		long startTime = System.currentTimeMillis();
		List<Issue> watchedIssues = Lists.newArrayList();
		
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		// Selects unresolved issues watched by viewUser; the search itself is run as currentUser,
		// not as viewUser.
		builder.where().watcherUser(viewUser.getName()).and().unresolved();
		Query query = builder.buildQuery();
		
        try {
        	// All matches are fetched with no page limit; on a SearchException the error is logged
        	// and the empty list is returned.
        	watchedIssues = searchService.search(currentUser, query, PagerFilter.getUnlimitedFilter()).getIssues();
        }
		catch (SearchException e)
		{
			log.error("Got error in issue searcher "+e.getMessage(),e);
		}
		log.debug("Time to get watched issues for " + viewUser.getName() + " was " + (System.currentTimeMillis() - startTime));
		return watchedIssues;
	}

	
	@Override
	public List<Issue> getAssignedIssues(User viewUser, User currentUser)
	{
		long startTime = System.currentTimeMillis();
		List<Issue> assignedIssues = Lists.newArrayList();
		
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		// Same query shape as getWatchedIssues, but it matches the assignee instead of the
		// watcher.
		builder.where().assigneeUser(viewUser.getName()).and().unresolved();
		Query query = builder.buildQuery();
		
        try {
        	assignedIssues = searchService.search(currentUser, query, PagerFilter.getUnlimitedFilter()).getIssues();
        }
		catch (SearchException e)
		{
			log.error("Got error in issue searcher "+e.getMessage(),e);
		}
		
		log.debug("Time to get assign issues for " + viewUser.getName() + " was " + (System.currentTimeMillis() - startTime));
		return assignedIssues;
	}
	

	@Override
	public List<Issue> getIssuesByFilter(SearchRequest srq, int max)
    {
        if ( srq!=null && srq.getQuery()!=null )
        {
        	try
			{
				// A positive max gives the first page of that size, starting at offset 0, so
				// max=10 returns at most 10 issues; zero or a negative value means no limit.
				PagerFilter pager = (max>0) ? PagerFilter.newPageAlignedFilter(0, max) : PagerFilter.getUnlimitedFilter();
				// The search runs as the currently logged-in user, whatever user the caller has in
				// mind.
				SearchResults filterIssues = searchProvider.search(srq.getQuery(), jiraAuthenticationContext.getLoggedInUser(), pager);
				return filterIssues.getIssues();
			}
			catch (SearchException e)
			{
				log.error(e);
			}
        }
        // A null request, a request with no query, or a failed search all give an empty list.
        return Lists.newArrayList();
    }
	
	@Override
	public List<Issue> getIssuesByFilter(long filter) {
		// Without an explicit max, results are capped at 501.
		return getIssuesByFilter(filter, 501);
	}
	
	@Override
	public List<Issue> getIssuesByFilter(long filter, int max)
	{
		// A filter id of -1 means no filter and gives an empty list without a lookup.
		if (filter != -1)
		{
			SearchRequest srq;
			try
			{
				// Any exception while loading the filter is logged and gives an empty list; a null
				// result is passed on, and the overload turns it into an empty list.
				srq = searchRequestService.getFilter(new JiraServiceContextImpl(jiraAuthenticationContext.getLoggedInUser()), filter);
			}
			catch (Exception e)
			{
				log.error(e);
				return Lists.newArrayList();
			}
			return getIssuesByFilter(srq, max);
		}
		return Lists.newArrayList();
	}
	
	@Override
	public List<Issue> getIssuesByFilter(long filter, String queryString, int max)
	{
		if (filter != -1)
		{
			try
			{
				SearchRequest srq = searchRequestService.getFilter(new JiraServiceContextImpl(jiraAuthenticationContext.getLoggedInUser()), filter);
				// The free-text string becomes a Lucene query that narrows the filter's own query.
				// Any exception in this block gives an empty list, including a null filter or a
				// bad query string.
				org.apache.lucene.search.Query filterQuery = new IssueSearchHelper().createQuery(queryString);
				PagerFilter pagerFilter = new PagerFilter(max);
				SearchResults searchResults = searchProvider.search(srq.getQuery(), jiraAuthenticationContext.getLoggedInUser(), pagerFilter, filterQuery);
				return searchResults.getIssues();
			}
			catch (Exception e)
			{
				log.error(e);
				return Lists.newArrayList();
			}
		}
		return Lists.newArrayList();
	}
	
	@Override
	public List<Issue> getIssues(Collection<Long> issueIds)
	{
        // Null or empty input returns early, so no query with an empty id list is ever built.
        if ( issueIds==null || issueIds.isEmpty() ) {
			return Lists.newArrayList();
		}
		
		try
		{
			long startTime = System.currentTimeMillis();
			JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
			builder.where().issue().inNumbers(issueIds);
			Query query = builder.buildQuery();
			
			// Runs as the logged-in user with no page limit; any exception is logged and gives an
			// empty list.
			List<Issue> issues = searchService.search(jiraAuthenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter()).getIssues();
			log.debug("Time to get issues was " + (System.currentTimeMillis() - startTime));
			return issues;
		}
		catch (Exception e)
		{
			log.error("Got error in issue searcher "+e.getMessage(),e);
		}
		return Lists.newArrayList();
	}
	
	@Override
	public Set<Issue> getIssuePickerIssues(String queryString) {

		// Asks the picker for matches of queryString with an empty JQL string, no issue or project
		// context and a limit of 20.
		IssuePickerSearchService.IssuePickerParameters pickerParameters = new IssuePickerSearchService.IssuePickerParameters(
				queryString, "", null, null, true, true, 20); 
		Collection<IssuePickerResults> pickerResults = issuePickerSearchService.getResults(getContext(),
				pickerParameters);
		// A linked set keeps the order in which issues first appear across the picker's result
		// groups and holds an issue only once, even when several groups return it.
		Set<Issue> foundIssues = Sets.newLinkedHashSet();
		for (IssuePickerResults pickerResult : pickerResults) {
			foundIssues.addAll(pickerResult.getIssues());
		}
		return foundIssues;
	}

    /**
     * Builds a new context with the logged-in user and an empty error collection on each call;
     * getIssuePickerIssues does not read the errors afterwards.
     */
    protected JiraServiceContext getContext() {
        User user = jiraAuthenticationContext.getLoggedInUser();
        ErrorCollection errorCollection = new SimpleErrorCollection();
        return new JiraServiceContextImpl(user, errorCollection);
    }
	
	@Override
	public Set<Issue> getIssuesForUser(User currentUser, User viewUser, boolean showWatched, boolean showAssigned, boolean showInternal, long filter)
	{
		// A hash set removes duplicates, so an issue that is both watched and assigned appears
		// once; order is not kept.
		Set<Issue> allIssues = Sets.newHashSet();
		
		// Any filter id other than -1 overrides all three flags: only the filter's issues, at most
		// 501, are returned.
		if (filter != -1)
		{
			allIssues.addAll(getIssuesByFilter(filter));
		}
		else
		{
			if (showWatched)
			{
				allIssues.addAll(getWatchedIssues(viewUser, currentUser));
			}
			if (showAssigned)
			{
				allIssues.addAll(getAssignedIssues(viewUser, currentUser));
			}
			if (showInternal)
			{
				allIssues.addAll(getInternalIssues(viewUser));
			}
		}
		return allIssues;
	}

	@Override
	public String getCustomFieldValue(String customFieldName, Issue issue)
	{
		// A blank name returns "" before the issue is touched.
		if (StringUtils.isBlank(customFieldName)) { 
			return "";	
		}

		log.debug("Getting value for customField: " + customFieldName + " on issue: " + issue.getKey());
		CustomField cf = customFieldManager.getCustomFieldObjectByName(customFieldName);
		log.debug("Got customField: " + cf);

		// No field with that name, or no value on the issue, gives ""; otherwise the value's
		// toString() is returned.
		if (cf != null && issue.getCustomFieldValue(cf) != null) {
			return issue.getCustomFieldValue(cf).toString();
		}
		return "";

	}
	
	@Override
	public String issueTimeToHourString(Long time)
	{
		if (time != null)
		{
			// A non-null time is formatted by CommonModel.parseTime.
			return CommonModel.parseTime(time);
		}
		// A null time shows "0" when the global config makes the remaining estimate optional, and
		// "N/A" otherwise.
		if (globalConfigService.isRemainingEstimateOptional())
		{
			return "0"; 
		}
		return "N/A";
	}

	@Override
	public String getIssueReporter(String issueKey) {
		Issue issue = getIssue(issueKey);
		// A missing issue or a missing reporter both give "".
		if (issue != null && issue.getReporter() != null) {
			return issue.getReporter().getName();
		}
		return "";
	}


	@Override
	public boolean doHoursGoToAccountingSystem( Issue issue ) {
		// Passes ignoreAccount=false, so the account field is checked like any other custom field.
		return doHoursGoToAccountingSystem( issue, false );
	}
	
	@Override
	public boolean doHoursGoToAccountingSystem( Issue issue, boolean ignoreAccount ) {
		String billingExpression 		= globalConfigService.getBillingValidationExpression();
		boolean validation		 		= true;
		
		// No expression, or the text "No expression" in any letter case, means every issue counts
		// as billable.
		if (StringUtils.isBlank(billingExpression) || billingExpression.equalsIgnoreCase("No expression")) {
			return true;
		}
		
		//This method replaces all the custom fields in the expression with true or false if they have values or not in the issue
		billingExpression = convertCustomFieldsToBooleanExpression( issue, billingExpression, ignoreAccount );
		
		//Do the same for the standard issue fields
		String[] tokens = getTokens(billingExpression);
		// Tokens are taken after the custom-field names have been replaced, so only the remaining
		// words are looked up as issue bean properties. With "Account & (summary | description)"
		// and Account set, the expression becomes "true & (summary | description)", the tokens are
		// ["summary","description"], and each is replaced in turn.
		billingExpression = convertStandardFieldsToBooleanExpression(issue, billingExpression, tokens);
		
		//Now when all of the tokens of the expression are true/false , send the expression to the evaluator
		if (!isBooleanExpression(billingExpression)) {
			log.error("Got error when validating Tempo required fields expression: '" + globalConfigService.getBillingValidationExpression() + "' --> '" + billingExpression + "'. Error: expression may only contain fields, true, false, !, &, | and parentheses");
			// If anything other than true, false, operators, parentheses or whitespace is left,
			// the interpreter is never called; the error is logged and the issue counts as
			// billable.
			return validation;
		}
		Interpreter i = new Interpreter();
		try {
			// BeanShell evaluates the text as a Java-style boolean expression; any result whose
			// text is not "true" (ignoring case) becomes false.
			validation = Boolean.parseBoolean(i.eval(billingExpression).toString());
		} catch (Exception e) {
			log.error("Got error when validating Tempo required fields expression: '" + globalConfigService.getBillingValidationExpression() + "' --> '" + billingExpression + "'. Error: " + e.getMessage());
			// An evaluation error is logged and the issue counts as billable.
			return validation;
		}
		
		return validation;
	}

	private String convertStandardFieldsToBooleanExpression( Issue issue, String expression, String[] tokens ) {
		// A null property, or a failed lookup, gives false. A non-empty ArrayList gives true, an
		// empty one false, and a String or any other non-null value gives true.
		boolean bValue = true;
		Object property;
		// Each token replaces every literal occurrence in the expression. A token found inside a
		// longer word is replaced there too.
		for ( String token : tokens ) {
			// The check skips the "" token that getTokens yields when no field names are left, and
			// it skips tokens already removed by an earlier replacement.
			if ( expression.contains(token) && !token.equalsIgnoreCase("") ) 
			{
				bValue = true;
				property = getPropertyFromIssue(issue, token);
				if(property != null) {
					if(property instanceof String) {
						bValue = property.toString() != null;
					}
					else if(property instanceof ArrayList) {
						bValue = ((ArrayList)property).size() != 0;
					}
				}
				else {
					bValue = false;
				}
				expression = expression.replaceAll( Pattern.quote(token), Boolean.toString(bValue) );
			}
		}
		return expression;
	}

	private static boolean isBooleanExpression( String expression ) {
		// true and false become spaces, and what remains may hold only whitespace, parentheses, &,
		// | and !. "true & !(false|true)" passes, while "true & 1" or "true & summary" fails.
		return expression.replaceAll("true|false", " ").matches("[\\s\\(\\)\\&\\|!]*");
	}

	/**
	 * Removes parentheses, &, |, ! and the literals true/false, then splits on whitespace. Example:
	 * "(summary & description) | true" gives ["summary", "description"]. An expression with no
	 * field names gives [""], which the caller skips.
	 */
	private String[] getTokens( String expression ) {
		String tokens = expression.replaceAll("[\\(\\)\\&\\|!]|(true|false)", " ");
		tokens = tokens.trim().replaceAll("\\s+", " ");
		return tokens.split(" ");
	}

	private Object getPropertyFromIssue( Issue issue, String fieldName ) {
		try {
			// Calls the getter that matches the name, so "summary" calls getSummary(). A nested or
			// indexed name, or one with no getter, throws; this is logged and gives null.
			return PropertyUtils.getSimpleProperty(issue, fieldName);
		} catch ( Exception e ) {
			log.error("doHoursGoToBillingSystem: Got an error when trying to get field '" + fieldName + "' from issue " + issue.getKey() + ": " + e.getMessage());
			return null;
		}
	}

	private String convertCustomFieldsToBooleanExpression(Issue issue, String billingExpression, boolean ignoreAccount) {
		// Only global custom fields are checked. Each one whose name appears anywhere in the
		// expression is replaced by whether the issue has a non-null value for it.
		for (CustomField cf: customFieldManager.getGlobalCustomFieldObjects()) {
			String customFieldName = getCustomFieldName(cf);

			// Plain substring test; replaceAll then replaces the name literally.
			if (billingExpression.contains(customFieldName)) {

				// With ignoreAccount set, when an account attribute is configured and this field
				// carries its name, the field is forced to true, so a missing account cannot make
				// the issue non-billable.
				if (ignoreAccount && worklogAttributeManager.accountAttributeExists() &&
						customFieldName.equals(worklogAttributeManager.getAccountAttributeName())) {
					billingExpression = billingExpression.replaceAll(Pattern.quote(customFieldName), "true");
				} else {
					billingExpression = billingExpression.replaceAll(Pattern.quote(customFieldName), String.valueOf(issue.getCustomFieldValue(cf) != null));
				}
			}
		}
		
		return billingExpression;
	}
	
	private String getCustomFieldName(CustomField cf) {
	    // On Jira 6 the name comes from the untranslatedName bean property; if that read fails, or
	    // on other versions, getName() is used.
	    if (IsJira6.isThisJira6()){
	        try {
	            return (String) PropertyUtils.getSimpleProperty(cf, "untranslatedName");
	        } catch (Exception e) {
	            log.error("Could not read untranslatedName from customField: " + e.getMessage());
	        }
	    }
        return cf.getName();
    }


	@Override
	public void setOriginalEstimate(User user, Issue issue, Long originalEstimate) {
		// The input parameters set only the original estimate, converted to a duration string; no
		// other field is changed.
		final IssueInputParameters issueInputParameters = jiraIssueService.newIssueInputParameters();
		issueInputParameters.setOriginalEstimate(TempoWorklogManager.getDurationString(originalEstimate));

		// Validation and update both run as the logged-in user.
		final com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult updateValidationResult =
			jiraIssueService.validateUpdate(jiraAuthenticationContext.getLoggedInUser(), issue.getId(), issueInputParameters);

		if (updateValidationResult.isValid()) {
			final com.atlassian.jira.bc.issue.IssueService.IssueResult updateResult =
                jiraIssueService.update(jiraAuthenticationContext.getLoggedInUser(), updateValidationResult);

			// A failure in either step is logged and thrown as a RuntimeException whose message is
			// built from the error collection, so the caller cannot mistake a rejected change for
			// success.
			if (!updateResult.isValid()) {
				final String errorMsg = TempoStringUtils.createErrorMsgString(jiraAuthenticationContext.getLoggedInUser().getName(), updateResult.getErrorCollection());
				log.error("Could not update initial estimate - update: "+ errorMsg);
				throw new RuntimeException(errorMsg);
			}
		} else {
			final String errorMsg = TempoStringUtils.createErrorMsgString(jiraAuthenticationContext.getLoggedInUser().getName(),
				updateValidationResult.getErrorCollection());
			log.error("Could not update initial estimate - validation error: " + errorMsg);
			throw new RuntimeException(errorMsg);
		}
	}
}
