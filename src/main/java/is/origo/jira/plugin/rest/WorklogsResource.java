/*
 * Exposes a REST resource under /worklogs that creates, edits, moves, splits and removes Jira
 * worklogs, and answers lookups and field checks for a web form. The error-reporting write
 * endpoints read form-encoded parameters and pass one shared error collection through a chain of
 * private validators. They call the worklog manager only when that collection is still empty, then
 * reply with 200 carrying the string "true" or "false" and the errors. Because validateDateField
 * and validatePeriod skip their deeper checks once the shared collection holds any error, the
 * order of validator calls decides which errors a user sees. Every service is reached through the
 * injected factory, and the authentication context supplies the logged-in user and the translated
 * message texts.
 */
package is.origo.jira.plugin.rest;

import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.account.AccountModel;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.core.DaySpan;
import com.pridedor.core.TempoLogDay;
import com.pridedor.core.tql.GroupResult;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.Result;
import com.pridedor.view.UserPreferences;
import com.pridedor.view.UserPreferencesImpl;
import com.pridedor.worklog.attribute.WorklogAttributeValidator;
import com.pridedor.worklog.validation.TimeEntryValidationResult;
import com.pridedor.worklog.validation.WorklogValidationResult;

import is.origo.jira.plugin.admin.configuration.model.WorklogAttribute;
import is.origo.jira.plugin.common.TempoWorklogManager;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
 * Every path below is relative to /worklogs. The instance holds only the two collaborators set in
 * the constructor, so all per-request data lives in locals and in the error collections each
 * method creates.
 */
@Path("/worklogs")
public class WorklogsResource {
    private static final Logger log = Logger.getLogger(WorklogsResource.class);

    private static String FORM_TYPE_ADD = "add";
    private static String FORM_TYPE_INTERNAL = "internal";
    private static String FORM_TYPE_ACTIVITY = "activity";

    /**
     * Form parameter names. Validators also use the same strings as the field id of each
     * TempoErrorRepresentation, so a returned error names the input it concerns.
     */
    private static String FORM_FIELD_TABTYPE = "tabtype";
    private static String FORM_FIELD_USER = "user";
    private static String FORM_FIELD_ADD_ISSUEKEY = "tempoIssueKey";
    private static String FORM_FIELD_INTERNAL_ISSUEKEY = "issueKeyDropDown";
    private static String FORM_FIELD_ACTIVITY_ISSUEKEY = "acIssueKeyDropDown";
    private static String FORM_FIELD_CELLFORM_ISSUEKEY = "hiddenIssueKey";
    private static String FORM_FIELD_DATE = "dateField";
    /**
     * Evaluates to "dateField-endDate"; validateAddForm reports end-date and period errors under
     * this id.
     */
    private static String FORM_FIELD_ENDDATE = "dateField" + "-endDate";
    private static String FORM_FIELD_SHOWPERIOD = "showPeriod";
    private static String FORM_FIELD_COMMENT = "comment";
    /**
     * validateHoursField compares field names against FORM_FIELD_REMAINING and
     * FORM_FIELD_BILLED_TIME to pick its rules, so changing these strings changes which checks
     * apply.
     */
    static String FORM_FIELD_TIME = "time";
    static String FORM_FIELD_BILLED_TIME = "billedTime";
    static String FORM_FIELD_REMAINING = "remainingEstimate";
    private static String FORM_FIELD_FORMTYPE = "formtype";
    private static String FORM_FIELD_MOVE_ISSUEKEY = "moveIssueKey";
    private static String FORM_FIELD_MOVE_REMAINING = "moveIssueRemainingEstimate";
    private static String FORM_FIELD_MOVE_CURRENTISSUE = "currentIssue";
    private static String FORM_FIELD_MOVE_WORKLOGID = "worklogId";
    private static String FORM_FIELD_MOVE_WORKLOGAUTHOR = "moveWorklogAuthor";
    private static String FORM_FIELD_SPLIT_WORKLOGID = "splitWorklogId";
    private static String FORM_FIELD_SPLIT_FROM_ISSUEKEY = "splitFromIssue";
    private static String FORM_FIELD_SPLIT_TO_ISSUEKEY = "splitIssue";
    private static String FORM_FIELD_SPLIT_HOURS = "splitHours";
    private static String FORM_FIELD_SPLIT_AUTHOR = "splitWorklogAuthor";
    private static String FORM_FIELD_SPLIT_REMAINING = "splitRemainingEstimate";



    private static String PRETTY_HOURS_REGEXP = "[mhdw]";



    /**
     * Source of the logged-in user and of the I18n helper that produces every error text returned
     * here.
     */
    private JiraAuthenticationContext authCtx;
    /**
     * Gateway to every service and manager used below; each use goes through a getter on the
     * factory.
     */
    private TempoServiceFactory factory;

    public WorklogsResource(TempoServiceFactory factory, JiraAuthenticationContext authCtx) {
        this.factory = factory;
        this.authCtx = authCtx;
    }



    /**
     * Replies 200 in both cases: the key with its summary and "true" when the issue service
     * accepts the key, otherwise the key with an empty summary and "false".
     */
    @Path("/issue/{issueKey}")
    @GET
    @Consumes({"text/plain"})
    @Produces({"application/xml"})
    public Response getIssue(@PathParam("issueKey") String issueKey) {

        IssueRepresentation issue;
        if (factory.getIssueService().isIssueValid(issueKey)) {
            issue = new IssueRepresentation(issueKey, factory.getIssueService().getIssueSummary(issueKey), "true");
        } else {
            issue = new IssueRepresentation(issueKey, "", "false");
        }
        return Response.ok(issue).build();
    }

    /**
     * Changes only a worklog's date. The editability and date checks run first, the daily-cap
     * check only when both passed, and the new date is written only if no error was collected.
     */
    @Path("/date/update")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response updateWorklogDate(@Context HttpServletRequest request) throws Exception {
        String id = request.getParameter("worklogId");
        String date = request.getParameter("worklogDate");

        Collection<TempoErrorRepresentation> validationErrors = new LinkedList<TempoErrorRepresentation>();
        // validateWorklogEditable parses the id with Long.valueOf, so a missing or non-numeric
        // worklogId throws NumberFormatException out of this method instead of producing an error
        // entry.
        validateWorklogEditable(validationErrors, FORM_FIELD_DATE, id);
        // The date is checked as a from-date with planning off. Its closed-period and timesheet
        // checks only run when the collection is still empty, so a permission error added just
        // above suppresses them.
        validateDateField(FORM_FIELD_DATE, date, this.authCtx.getLoggedInUser().getName(), validationErrors, true, false);
        if (validationErrors.isEmpty()) {
            // The worklog's whole time spent is counted against the target day's existing total,
            // because moving the date adds all of it to that day.
            validateMaxHoursPerDayUpdateDate(validationErrors, id, date);
        }



        if (validationErrors.isEmpty()) {
            Date worklogDate = this.factory.getLocalizationService().parseWorklogFromDate(date);
            this.factory.getTempoWorklogManager().updateWorklogDate(id, worklogDate);
        }

        // The success flag is the string form of "no errors", for example "true" with an empty
        // list. The HTTP status is 200 even when validation failed, so clients must read the flag.
        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(validationErrors.isEmpty()), validationErrors);
        return Response.ok(validationResult).build();
    }

    /**
     * Replaces a worklog's description after the editability check. A blank or whitespace-only
     * description is rejected under "commentField" unless the global config makes descriptions
     * optional.
     */
    @Path("/description/update")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response updateWorklogDescription(@Context HttpServletRequest request) throws Exception {
        String id = request.getParameter("worklogId");
        String description = request.getParameter("worklogDescription");
        Collection<TempoErrorRepresentation> validationErrors = new LinkedList<TempoErrorRepresentation>();
        validateWorklogEditable(validationErrors, "commentField", id);
        if ((StringUtils.isBlank(description)) &&
                (!factory.getGlobalConfig().isDescriptionOptional())) {
            validationErrors.add(new TempoErrorRepresentation("commentField", this.authCtx.getI18nHelper().getText("tempo.error.commentEmpty")));
        }


        if (validationErrors.isEmpty()) {
            this.factory.getTempoWorklogManager().updateWorklogDescription(id, description);
        }

        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(validationErrors.isEmpty()), validationErrors);
        return Response.ok(validationResult).build();
    }

    /**
     * hourType both selects what is updated and names the field that errors are reported under.
     * When it equals "billedTime" the billed seconds are replaced and the daily cap is skipped;
     * any other value updates the time spent. hourType must not be null, because
     * validateHoursField lowercases it.
     */
    @Path("/hours/update")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response updateWorklogHours(@Context HttpServletRequest request) throws Exception {
        String id = request.getParameter("worklogId");
        String hourType = request.getParameter("hourType");
        String hours = request.getParameter("worklogHours");



        Collection<TempoErrorRepresentation> validationErrors = new LinkedList<TempoErrorRepresentation>();
        validateWorklogEditable(validationErrors, hourType, id);
        // The time text is parsed for the logged-in user, not for the worklog's author.
        TimeEntryValidationResult timeValidation = validateTimeEntry(hours, this.authCtx.getLoggedInUser().getName());
        validateHoursField(hourType, timeValidation, validationErrors);
        if ((validationErrors.isEmpty()) && (!FORM_FIELD_BILLED_TIME.equals(hourType))) {
            // Only the increase over the stored time spent is checked against the daily cap; see
            // validateMaxSecondsPerDayUpdateHours.
            validateMaxSecondsPerDayUpdateHours(validationErrors, id, timeValidation);
        }



        if (validationErrors.isEmpty()) {
            if (FORM_FIELD_BILLED_TIME.equals(hourType)) {
                this.factory.getTempoWorklogManager().updateBilledWorklogSeconds(id, timeValidation.getSeconds());
            } else {
                this.factory.getTempoWorklogManager().updateWorklogHours(id, timeValidation.getSeconds());
            }

        }

        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(validationErrors.isEmpty()), validationErrors);
        return Response.ok(validationResult).build();
    }

    /**
     * Removes the worklog only when the logged-in user may edit worklogs on the given issue, and
     * otherwise changes nothing. The reply is an empty 200 in both outcomes.
     */
    @Path("/remove")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    public Response removeWorklog(@Context HttpServletRequest request) throws Exception {
        String id = request.getParameter("worklogId");
        String issueKey = request.getParameter("issueKey");

        WorklogValidationResult validation = this.factory.getWorklogValidationService().validate(this.authCtx.getLoggedInUser(), this.factory.getIssueService().getIssue(issueKey));
        if (validation.isEditWorklogs()) {
            this.factory.getTempoWorklogManager().remove(id, issueKey);
        }

        return Response.ok().build();
    }


    /**
     * A post with no issue key in the path goes through addHours with a placeholder key, which
     * validateIssueField reports as an invalid issue unless the issue service accepts that key.
     */
    @Path("/")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response addHoursEmpty(@Context HttpServletRequest request) throws Exception {

        return addHours(request, "ISSUE-KEY-MISSING");
    }

    /**
     * Creates one worklog, or a period of them when the "showperiod" parameter equals
     * "showperiod". It reads the form fields and attributes, runs the user, daily-cap, attribute
     * and form validators into one collection, and creates only when that collection is empty. An
     * exception from creation is logged and rethrown as a plain Exception that carries only its
     * message.
     */
    @Path("/{issueKey}/")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response addHours(@Context HttpServletRequest request, @PathParam("issueKey") String issueKey) throws Exception {

        String selectedUser = request.getParameter(FORM_FIELD_USER);
        String date = request.getParameter("date");
        String endDate = request.getParameter("enddate");
        // Any other value, including a missing parameter, means a single entry; validateAddForm
        // receives the raw parameter and makes the same comparison.
        boolean period = "showperiod".equals(request.getParameter("showperiod"));
        String comment = request.getParameter(FORM_FIELD_COMMENT);
        String timeSpent = request.getParameter(FORM_FIELD_TIME);
        String timeBilled = request.getParameter(FORM_FIELD_BILLED_TIME);
        String timeRemaining = request.getParameter(FORM_FIELD_REMAINING);
        // An empty prefix means attribute parameters are read under their bare attribute keys.
        Map<String, String> attributesMap = getWorklogAttributesFromRequest(request, "");
        Collection<TempoErrorRepresentation> worklogErrors = new LinkedList<TempoErrorRepresentation>();

        validateUser(worklogErrors, "issue", selectedUser);

        TimeEntryValidationResult timeValidation = validateTimeEntry(timeSpent, selectedUser);
        TimeEntryValidationResult billedValidation = validateTimeEntry(timeBilled, selectedUser);
        TimeEntryValidationResult remainingValidation = validateTimeEntry(timeRemaining, selectedUser);

        // An empty billed field is replaced by the spent result object itself. validateAddForm
        // compares the two by reference, so billed time is then not validated on its own. For
        // example, spent "2h" with billed left empty bills the same 2h.
        if (billedValidation.getType() == TimeEntryValidationResult.TimeEntryType.EMPTY_TIME) {
            billedValidation = timeValidation;
        }
        // The daily-cap check works on the raw date strings before validateAddForm validates the
        // date fields themselves.
        validateMaxSecondsPerDay(worklogErrors, timeValidation, date, endDate, selectedUser, period);
        validateRequiredWorklogAttributes(worklogErrors, attributesMap, "");


        // The issue error goes under "issue", and with an empty prefix the other errors use the
        // bare names such as "time", "dateField" and "comment".
        validateAddForm(worklogErrors, "issue", selectedUser, "",
                issueKey, date, endDate, request.getParameter("showperiod"), comment, timeValidation, billedValidation, remainingValidation);

        if (worklogErrors.isEmpty()) {
            try {

                Date start = factory.getLocalizationService().parseWorklogFromDate(date);
                Date end = factory.getLocalizationService().parseDefault(endDate);

                if (period) {
                    // The start date of a period is passed through getDateTruncated, the same step
                    // isPeriodValid applies before checking the range. A single entry keeps the
                    // full parsed start.
                    Date truncatedStartDate = TempoDateUtils.getDateTruncated(start).getTime();
                    this.factory.getTempoWorklogManager().createPeriod(issueKey, truncatedStartDate, end, comment, convertAttributesMapToString(attributesMap),
                            timeValidation.getSeconds(), billedValidation.getSeconds(), remainingValidation.getSeconds(), selectedUser);
                } else {
                    this.factory.getTempoWorklogManager().create(issueKey, start, comment, convertAttributesMapToString(attributesMap),
                            timeValidation.getSeconds(), billedValidation.getSeconds(), remainingValidation.getSeconds(), selectedUser);
                }
            } catch (Exception e) {
                WorklogsResource.log.error("Error when creating worklog", e);
                throw new Exception(e.getMessage());
            }
        }

        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(worklogErrors.isEmpty()), worklogErrors);
        // Preferences are saved whether or not validation passed. They are not saved when a
        // creation exception has already ended the method.
        saveSelectedPanelAndFilter(request);
        WorklogsResource.log.debug("submitHours: " + issueKey + ": " + comment);
        return Response.ok(validationResult).build();
    }

    /**
     * Stores the "selected-panel" and "selected-filter" request parameters as the logged-in user's
     * preferences under "selected-panel-worklog" and "selected-filter-id", wrapping the
     * preferences object fetched for that user on each call.
     */
    private void saveSelectedPanelAndFilter(HttpServletRequest request) {


        UserPreferences userPrefs = new UserPreferencesImpl(this.factory.getUserPreferencesManager().getPreferences(this.authCtx.getLoggedInUser()));
        userPrefs.setPreferenceNoBlank("selected-panel-worklog", request.getParameter("selected-panel"));
        userPrefs.setPreferenceNoBlank("selected-filter-id", request.getParameter("selected-filter"));
    }

    /**
     * Same permission-gated removal as removeWorklog, with the issue key and worklog id taken from
     * the path, and an empty 200 in both outcomes.
     */
    @Path("/{issueKey}/{worklogId}")
    @DELETE
    @Consumes({"application/x-www-form-urlencoded"})
    public Response delete(@Context HttpServletRequest request, @PathParam("issueKey") String issueKey, @PathParam("worklogId") String worklogId)
            throws Exception {

        WorklogValidationResult validation = this.factory.getWorklogValidationService().validate(this.authCtx.getLoggedInUser(), this.factory.getIssueService().getIssue(issueKey));
        if (validation.isEditWorklogs()) {
            this.factory.getTempoWorklogManager().remove(worklogId, issueKey);
        }

        return Response.ok().build();
    }

    /**
     * Moves or splits the worklog named in the path, chosen by the "formtype" parameter: exactly
     * "move" moves it, and every other value, including none, splits it. The target issue comes
     * from the "issue" parameter. Without it the reply is "false" with an issue-empty error under
     * "tempoIssueKey", and nothing changes.
     */
    @Path("/{issueKey}/{worklogId}/")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response updateWorklog(@Context HttpServletRequest request, @PathParam("issueKey") String issueKey, @PathParam("worklogId") String worklogId)
            throws Exception {

        String selectedUser = request.getParameter(FORM_FIELD_USER);
        String timeSpent = request.getParameter(FORM_FIELD_TIME);
        String timeRemaining = request.getParameter(FORM_FIELD_REMAINING);
        String formType = request.getParameter(FORM_FIELD_FORMTYPE);


        // Both texts are parsed for the "user" parameter, while the form validators below check
        // issue permissions for the logged-in user.
        TimeEntryValidationResult timeValidation = validateTimeEntry(timeSpent, selectedUser);
        TimeEntryValidationResult remainingValidation = validateTimeEntry(timeRemaining, selectedUser);


        String issue = request.getParameter("issue");
        if (issue != null) {
            Collection<TempoErrorRepresentation> worklogErrors;

            if ("move".equals(formType)) {
                // A move ignores the time spent; only the target issue and its remaining estimate
                // are checked and passed on.
                worklogErrors = validateMoveForm(this.authCtx.getLoggedInUser().getName(), issueKey, issue, remainingValidation);
                // The editability error is appended after the form errors, so all problems come
                // back together in one response.
                validateWorklogEditable(worklogErrors, FORM_FIELD_MOVE_WORKLOGID, worklogId);
                if (worklogErrors.isEmpty()) {
                    try {
                        this.factory.getTempoWorklogManager().move(worklogId, issueKey, issue, remainingValidation.getSeconds());
                    } catch (Exception e) {
                        WorklogsResource.log.error("Error when moving worklog", e);
                        throw new Exception(e.getMessage());
                    }
                }
            } else {
                worklogErrors = validateSplitForm(issue, this.authCtx.getLoggedInUser().getName(), timeValidation, remainingValidation);
                validateWorklogEditable(worklogErrors, FORM_FIELD_MOVE_WORKLOGID, worklogId);
                if (worklogErrors.isEmpty()) {
                    try {
                        this.factory.getTempoWorklogManager().split(worklogId, issueKey, issue, timeValidation.getSeconds(), remainingValidation.getSeconds());
                    } catch (Exception e) {
                        WorklogsResource.log.error("Error when splitting worklog", e);
                        throw new Exception(e.getMessage());
                    }
                }
            }

            TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(worklogErrors.isEmpty()), worklogErrors);
            return Response.ok(validationResult).build();
        }
        return Response.ok(new TempoSubmitRepresentation("false", Lists.newArrayList(new TempoErrorRepresentation(FORM_FIELD_ADD_ISSUEKEY, this.authCtx
                .getI18nHelper().getText("tempo.error.issueEmpty"))))).build();
    }


    /**
     * Passes the billing key and period straight to the account workflow service, with no checks
     * here. Failures surface as exceptions from this method.
     */
    @Path("/billingKey/approve")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    public Response approveBillingKey(@Context HttpServletRequest request)
            throws Exception {

        String billingKey = request.getParameter("billingKey");
        String period = request.getParameter("period");

        this.factory.getAccountWorkflowService().approve(billingKey, period);
        return Response.ok().build();
    }

    /**
     * Counterpart of approveBillingKey, taking the same two parameters.
     */
    @Path("/billingKey/revoke")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    public Response revokeBillingKey(@Context HttpServletRequest request)
            throws Exception {

        String billingKey = request.getParameter("billingKey");
        String period = request.getParameter("period");

        this.factory.getAccountWorkflowService().revoke(billingKey, period);
        return Response.ok().build();
    }

    /**
     * Form-driven move with every value taken from its own parameters. The remaining estimate is
     * parsed for the author named in the form, while issue permissions are checked for the
     * logged-in user. The move runs only when no error was collected.
     */
    @Path("/move")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response moveWorklog(@Context HttpServletRequest request) throws Exception {
        String id = request.getParameter(FORM_FIELD_MOVE_WORKLOGID);
        String oldIssueKey = request.getParameter(FORM_FIELD_MOVE_CURRENTISSUE);
        String newIssueKey = request.getParameter(FORM_FIELD_MOVE_ISSUEKEY);
        String newIssueRemaining = request.getParameter(FORM_FIELD_MOVE_REMAINING);
        String author = request.getParameter(FORM_FIELD_MOVE_WORKLOGAUTHOR);



        TimeEntryValidationResult newIssueRemainingValidation = validateTimeEntry(newIssueRemaining, author);

        Collection<TempoErrorRepresentation> worklogErrors = validateMoveForm(this.authCtx.getLoggedInUser().getName(), oldIssueKey, newIssueKey, newIssueRemainingValidation);
        validateWorklogEditable(worklogErrors, FORM_FIELD_MOVE_WORKLOGID, id);

        if (worklogErrors.isEmpty()) {
            try {
                this.factory.getTempoWorklogManager().move(id, oldIssueKey, newIssueKey, newIssueRemainingValidation.getSeconds());
            } catch (Exception e) {
                WorklogsResource.log.error("Error when moving worklog", e);
                throw new Exception(e.getMessage());
            }
        }
        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(worklogErrors.isEmpty()), worklogErrors);
        return Response.ok(validationResult).build();
    }

    /**
     * Split counterpart of moveWorklog: the time and remaining estimate are parsed for the author
     * named in the form and checked by validateSplitForm and the editability check. They reach the
     * manager's split only when no error was collected.
     */
    @Path("/split")
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Produces({"application/xml"})
    public Response splitWorklog(@Context HttpServletRequest request) throws Exception {
        String id = request.getParameter(FORM_FIELD_SPLIT_WORKLOGID);
        String oldIssueKey = request.getParameter(FORM_FIELD_SPLIT_FROM_ISSUEKEY);
        String newIssueKey = request.getParameter(FORM_FIELD_SPLIT_TO_ISSUEKEY);
        String time = request.getParameter(FORM_FIELD_SPLIT_HOURS);
        String timeRemaining = request.getParameter(FORM_FIELD_SPLIT_REMAINING);
        String author = request.getParameter(FORM_FIELD_SPLIT_AUTHOR);

        TimeEntryValidationResult timeValidation = validateTimeEntry(time, author);
        TimeEntryValidationResult remainingValidation = validateTimeEntry(timeRemaining, author);

        Collection<TempoErrorRepresentation> worklogErrors = validateSplitForm(newIssueKey, this.authCtx.getLoggedInUser().getName(), timeValidation, remainingValidation);
        validateWorklogEditable(worklogErrors, FORM_FIELD_SPLIT_WORKLOGID, id);


        if (worklogErrors.isEmpty()) {
            try {
                this.factory.getTempoWorklogManager().split(id, oldIssueKey, newIssueKey, timeValidation.getSeconds(), remainingValidation.getSeconds());
            } catch (Exception e) {
                WorklogsResource.log.error("Error when splitting worklog", e);
                throw new Exception(e.getMessage());
            }
        }
        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(worklogErrors.isEmpty()), worklogErrors);
        return Response.ok(validationResult).build();
    }


    /**
     * Checks one date field on request. Type "basic" runs only the localization service's basic
     * check. Any other type runs validateDateField, which treats the value as a from-date only for
     * field id "date" outside planning; for example, field id "enddate" gives false. Planning
     * skips the closed-period, timesheet and future-date checks.
     */
    @Path("/validation/date/{type}")
    @POST
    @Produces({"application/xml"})
    @Consumes({"application/x-www-form-urlencoded"})
    public Response isDateValid(@Context HttpServletRequest request, @PathParam("type") String type) {
        String date = request.getParameter("date");
        String username = request.getParameter("user");
        String fieldId = request.getParameter("formFieldId");
        boolean isPlanning = Boolean.parseBoolean(request.getParameter("planning"));
        Collection<TempoErrorRepresentation> validationErrors = new LinkedList<TempoErrorRepresentation>();
        if ("basic".equals(type)) {
            this.factory.getLocalizationService().validateBasicDateField(fieldId, date, false, validationErrors);
        } else {
            validateDateField(fieldId, date, username, validationErrors, (("date".equals(fieldId)) && (!isPlanning)), isPlanning);
        }

        TempoSubmitRepresentation validationResult = new TempoSubmitRepresentation(String.valueOf(validationErrors.isEmpty()), validationErrors);
        return Response.ok(validationResult).build();
    }

    /**
     * Replies "true" or "false" as plain text. A slash cannot sit inside one path segment, so each
     * dash in the date is turned into a slash before parsing. The first segment goes through
     * Boolean.parseBoolean, so anything but "true" in any case counts as false.
     */
    @Path("/validation/date/holiday/{static}/{date}")
    @GET
    @Consumes({"text/plain"})
    public String isDateValid(@PathParam("static") String staticDate, @PathParam("date") String date) {
        String dateToValidate = date.replaceAll("-", "/");
        return String.valueOf(this.factory.getLocalizationService().isDateValid(dateToValidate, Boolean.parseBoolean(staticDate)));
    }

    /**
     * Formats the remaining estimate in seconds, looked up by issue key, as a duration string
     * through TempoWorklogManager.getDurationString.
     */
    @Path("/remainingEstimate/{issueKey}")
    @GET
    @Consumes({"text/plain"})
    @Produces({"text/plain"})
    public String getRemainingEstimate( @PathParam("issueKey") String issueKey,
                                        @PathParam("dateFrom") String dateFrom,
                                        @PathParam("dateTo") String dateTo,
                                        @PathParam("timeSpent") String timeSpent) {
        return TempoWorklogManager.getDurationString(this.factory.getTempoWorklogManager().getRemainingSecondsEstimate(issueKey));
    }

    /**
     * Estimates the remaining time for a prospective worklog. Dashes in both dates become slashes
     * before parseDefault, and timeSpent is parsed for the "username" query parameter. The
     * manager's estimate in seconds is formatted as a duration string, and the elapsed
     * milliseconds are logged at debug level.
     */
    @Path("/remainingEstimate/calculate/{issueKey}/{dateFrom}/{dateTo}/{timeSpent}")
    @GET
    @Consumes({"text/plain"})
    @Produces({"text/plain"})
    public String calculateRemainingEstimate(@PathParam("issueKey") String issueKey, @PathParam("dateFrom") String dateFrom, @PathParam("dateTo") String dateTo, @PathParam("timeSpent") String timeSpent, @QueryParam("username") String userName) {
        WorklogsResource.log.debug("Calculating remaing estimate for: " + issueKey);

        Date fromDate = this.factory.getLocalizationService().parseDefault(dateFrom.replaceAll("-", "/"));
        Date toDate = this.factory.getLocalizationService().parseDefault(dateTo.replaceAll("-", "/"));

        long startTime = System.currentTimeMillis();

        TimeEntryValidationResult timeValidation = validateTimeEntry(timeSpent, userName);
        long remainingEstimateSeconds = this.factory.getTempoWorklogManager().getCalculatedRemainingEstimate(issueKey, fromDate, toDate, timeValidation.getSeconds(), userName);
        WorklogsResource.log.debug("Got remaining estimate " + issueKey + ":" + remainingEstimateSeconds + " in " + (System.currentTimeMillis() - startTime) + "ms");

        return TempoWorklogManager.getDurationString(remainingEstimateSeconds);
    }


    /**
     * Returns the named custom field's value on the issue, or an empty string when the issue
     * service returns null for the key.
     */
    @Path("/customFieldValue/{issueKey}/{customFieldName}")
    @GET
    @Consumes({"text/plain"})
    @Produces({"text/plain"})
    public String getCustomFieldValue(@PathParam("issueKey") String issueKey, @PathParam("customFieldName") String customFieldName) {
        WorklogsResource.log.debug("Getting customFieldValue for: " + customFieldName + " on " + issueKey);
        Issue issue = this.factory.getIssueService().getIssue(issueKey);
        if (issue != null) {
            return this.factory.getIssueService().getCustomFieldValue(customFieldName, issue);
        }
        return "";
    }


    /**
     * Joins the attributes as key=value pairs separated by commas, in map iteration order. With
     * the TreeMap from getWorklogAttributesFromRequest that is sorted key order: {billable=yes,
     * type=dev} becomes "billable=yes,type=dev", and an empty map gives "".
     */
    private String convertAttributesMapToString(Map<String, String> attributesMap) {
        StringBuilder buf = new StringBuilder();

        for (String key : attributesMap.keySet()) {
            // A comma goes only between pairs, never before the first or after the last.
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(key).append("=").append(attributesMap.get(key));
        }

        return buf.toString();
    }

    /**
     * Delegates to WorklogAttributeValidator, which adds any errors to the shared collection.
     */
    private void validateRequiredWorklogAttributes(Collection<TempoErrorRepresentation> worklogErrors, Map<String, String> worklogAttributesMap, String tabType) {
        new WorklogAttributeValidator(this.authCtx, this.factory).validate(worklogErrors, worklogAttributesMap);
    }

    /**
     * Reads one request parameter per configured attribute, named tabType followed by the
     * attribute key. Only non-blank values are kept, under the bare key. The TreeMap keeps keys
     * sorted, so the joined attribute string has a stable order.
     */
    private Map<String, String> getWorklogAttributesFromRequest(HttpServletRequest request, String tabType) {
        Map<String, String> worklogAttributesMap = new TreeMap<String, String>();
        List<WorklogAttribute> worklogAttributes = this.factory.getWorklogAttributeManager().getWorklogAttributes();
        for (WorklogAttribute wa : worklogAttributes) {
            String parameterValue = request.getParameter(tabType + wa.getKey());
            if (!StringUtils.isBlank(parameterValue)) {
                worklogAttributesMap.put(wa.getKey(), parameterValue);
            }
        }
        return worklogAttributesMap;
    }

    /**
     * Returns a new error list. It checks the target issue, then the split time under
     * "splitHours", which must be positive and under 100 hours. The remaining estimate is checked
     * only when the target issue is not internal.
     */
    private Collection<TempoErrorRepresentation> validateSplitForm(String newIssueKey, String author, TimeEntryValidationResult seconds, TimeEntryValidationResult remaining) {
        Collection<TempoErrorRepresentation> worklogErrors = new LinkedList<TempoErrorRepresentation>();
        validateIssueField(FORM_FIELD_SPLIT_TO_ISSUEKEY, newIssueKey, author, worklogErrors);
        validateHoursField(FORM_FIELD_SPLIT_HOURS, seconds, worklogErrors);
        if (!factory.getIssueService().isIssueInternal(newIssueKey)) {
            validateHoursField(FORM_FIELD_SPLIT_REMAINING, remaining, worklogErrors);
        }
        return worklogErrors;
    }

    /**
     * Returns a new error list with the target-issue checks and, only for a non-internal target,
     * the remaining estimate; no time spent is checked.
     */
    private Collection<TempoErrorRepresentation> validateMoveForm(String username, String oldIssueKey, String newIssueKey, TimeEntryValidationResult newIssueRemaining) {
        Collection<TempoErrorRepresentation> worklogErrors = new LinkedList<TempoErrorRepresentation>();
        validateIssueField(FORM_FIELD_MOVE_ISSUEKEY, newIssueKey, username, worklogErrors);
        if (!factory.getIssueService().isIssueInternal(newIssueKey)) {
            validateHoursField(FORM_FIELD_MOVE_REMAINING, newIssueRemaining, worklogErrors);
        }
        return worklogErrors;
    }

    /**
     * Appends errors in a fixed order: issue, time spent, billed time, time tracking, start date,
     * period, comment, remaining estimate. The order matters because validateDateField and
     * validatePeriod skip their deeper checks once any error is present. For example, an empty
     * time field leaves only the start date's format check running.
     */
    private void validateAddForm(Collection<TempoErrorRepresentation> worklogErrors, String issueFormField, String userName, String prefix, String issueKey, String date, String endDate, String period, String comment, TimeEntryValidationResult secondsSpent, TimeEntryValidationResult secondsBilled, TimeEntryValidationResult secondsRemaining) {
        validateIssueField(issueFormField, issueKey, userName, worklogErrors);
        validateHoursField(prefix + FORM_FIELD_TIME, secondsSpent, worklogErrors);
        // Billed time is validated only when users may change it and addHours did not copy the
        // spent result into it.
        if ((this.factory.getGlobalConfig().isUserCanChangeBilledHours()) && (secondsBilled != secondsSpent)) {
            validateHoursField(prefix + FORM_FIELD_BILLED_TIME, secondsBilled, worklogErrors);
        }
        // With time tracking off, an error goes under the time field whatever was entered.
        if (!this.factory.getPropertyService().timeTrackingEnabled()) {
            worklogErrors.add(new TempoErrorRepresentation(prefix + FORM_FIELD_TIME, this.authCtx.getI18nHelper().getText("tempo.error.jiraTimeTrackingDisabled")));
        }
        validateDateField(prefix + FORM_FIELD_DATE, date, userName, worklogErrors, true, false);
        // The end date is validated as a non-from date, then validatePeriod runs; validatePeriod
        // returns at once if anything at all has been reported so far.
        if ("showperiod".equals(period)) {
            validateDateField(prefix + FORM_FIELD_ENDDATE, endDate, userName, worklogErrors, false, false);
            validatePeriod(prefix + FORM_FIELD_ENDDATE, date, endDate, userName, worklogErrors);
        }
        if ((StringUtils.isBlank(comment)) &&
                (!this.factory.getGlobalConfig().isDescriptionOptional())) {
            worklogErrors.add(new TempoErrorRepresentation(prefix + FORM_FIELD_COMMENT, this.authCtx.getI18nHelper().getText("tempo.error.commentEmpty")));
        }
        // Internal issues need no remaining estimate.
        if (!this.factory.getIssueService().isIssueInternal(issueKey)) {
            validateHoursField(prefix + FORM_FIELD_REMAINING, secondsRemaining, worklogErrors);
        }
    }

    /**
     * Adds at most one error, checking in order: blank key, permission for the given user to add
     * worklogs, parent-issue logging, non-editable issue, then a closed account. The last three
     * apply only when the global config forbids them. A key the issue service rejects gives the
     * invalid-issue error.
     */
    private void validateIssueField(String formField, String issueKey, String username, Collection<TempoErrorRepresentation> worklogErrors) {
        if (StringUtils.isBlank(issueKey)) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.issueEmpty")));
        } else if (factory.getIssueService().isIssueValid(issueKey)) {
            Issue issue = this.factory.getIssueService().getIssue(issueKey);
            // Permission is checked for the named user, so a lead logging for someone else is
            // checked against that person.
            WorklogValidationResult validation = factory.getWorklogValidationService().validate(this.factory.getUserManager().getUser(username), issue);
            if (!validation.isEditWorklogs()) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.selectedUserCantAddWorklogOnIssue")));
            } else if ((this.factory.getGlobalConfig().isNoParentIssueLogging()) && (this.factory.getIssueService().isIssueParent(issueKey))) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.selectedUserCantLogWorkOnParentIssue")));
            } else if ((!this.factory.getGlobalConfig().isAllowLoggingOnNotEditableIssue()) && (!this.factory.getIssueService().isEditable(issue))) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.selectedUserCantLogWorkOnClosedIssue")));
            } else if (!this.factory.getGlobalConfig().isAllowLoggingOnClosedBillingKey()) {
                AccountModel accountModel = this.factory.getAccountCustomFieldManager().getCurrentAccountModel(this.factory.getIssueService().getIssue(issueKey));
                // An issue with no current account model passes this check.
                if ((accountModel != null) && (!accountModel.isOpen())) {
                    worklogErrors
                            .add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.account.closed", accountModel.getAccountKey())));
                }
            }
        } else {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.invalidIssue")));
        }
    }

    /**
     * Picks rules by field name. A field counts as a remaining estimate when its lowercased name
     * contains "remainingestimate", so "moveIssueRemainingEstimate" and "splitRemainingEstimate"
     * count. It counts as billed only when it equals "billedTime", ignoring case.
     */
    void validateHoursField(String formField, TimeEntryValidationResult seconds, Collection<TempoErrorRepresentation> worklogErrors) {
        boolean remaining = formField.toLowerCase().contains(FORM_FIELD_REMAINING.toLowerCase());
        boolean billedHours = FORM_FIELD_BILLED_TIME.equalsIgnoreCase(formField);
        // When empty, a remaining estimate fails unless estimates are optional, plain time always
        // fails, and billed time may be left empty.
        if (seconds.getType() == TimeEntryValidationResult.TimeEntryType.EMPTY_TIME) {
            if ((remaining) && (!factory.getGlobalConfig().isRemainingEstimateOptional())) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.emptyRemainingEstimate")));
            } else if ((!remaining) && (!billedHours)) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.timeEmpty")));
            }
        } else if (seconds.getType() == TimeEntryValidationResult.TimeEntryType.NOT_A_NUMBER) {
            if (remaining) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.invalidRemainingEstimate")));
            } else {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.invalidTime")));
            }
        } else if ((remaining) && (seconds.getSeconds() < 0L)) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.tooSmallRemainingEstimate")));
        } else if (((seconds.getSeconds() < 0L) || ((!remaining) && (!billedHours) && (seconds.getSeconds() == 0L)))) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.timeTooSmall")));
        } else if ((!remaining) && (seconds.getSeconds() >= 100L * DateUtils.Duration.HOUR.getSeconds())) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.timeTooBig")));
        }
    }

    /**
     * Parses the start as the add path does and truncates it, then asks the worklog manager
     * whether the range from start to end is valid. Any exception is logged and the period counts
     * as invalid.
     */
    private boolean isPeriodValid(String startDate, String endDate) {
        Date start = TempoDateUtils.getDateTruncated(factory.getLocalizationService().parseWorklogFromDate(startDate)).getTime();
        Date end = factory.getLocalizationService().parseDefault(endDate);

        try {
            return factory.getTempoWorklogManager()
                    .isDatePeriodValid(start, end);

        } catch (Exception e) {
            WorklogsResource.log.error("Error when checking the period", e);
        }
        return false;
    }

    /**
     * Checks the date text through the localization service first. Only when the collection is
     * empty afterwards does it parse the date. Outside planning it then checks, in order: the
     * closed period (passing whether the logged-in user is a team lead), the timesheet workflow
     * for the logged-in user acting for username, closed timesheet editing, and too far into the
     * future. At most one of these four adds an error.
     */
    public void validateDateField(String formField, String date, String username, Collection<TempoErrorRepresentation> worklogErrors, boolean fromDateField, boolean planning) {
        factory.getLocalizationService().validateWorklogDateField(formField, date, fromDateField, worklogErrors);
        // This tests the whole collection, not just this field's errors, so any earlier error from
        // another validator also skips the checks below.
        if (worklogErrors.size() == 0) {
            Date d = factory.getLocalizationService().parseWorklogDate(date, fromDateField);
            if (!planning) {
                User loggedInUser = this.authCtx.getLoggedInUser();
                if (!this.factory.getPeriodStatusService().isDateOpen(d, this.factory.getTeamService().isLead(loggedInUser))) {
                    worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.date.closed")));
                } else if (!this.factory.getTimesheetService()
                        .isWorkflowOpenForDate(loggedInUser, this.factory.getUserManager().getUser(username), d)) {
                    worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.timesheet.closed")));
                } else if (this.factory.getTimesheetService().isTimesheetEditClosed(this.factory.getUserManager().getUser(username), d)) {
                    worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.timesheet.date.closed")));
                } else if (this.factory.getGlobalConfig().isDateTooFarIntoFuture(d)) {
                    worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.dateTooFarIntoFuture", Integer.valueOf(this.factory.getGlobalConfig().getNumberOfDaysAllowedIntoFuture()))));
                }
            }
        }
    }


    /**
     * Runs only on an empty collection. It revalidates both ends' formats, checks the range
     * through isPeriodValid, and then validates every day from start to end through
     * validateDateField, stopping at the first error.
     */
    protected void validatePeriod(String formField, String dateFrom, String dateTo, String username, Collection<TempoErrorRepresentation> worklogErrors) {
        if (!worklogErrors.isEmpty()) {
            return;
        }

        factory.getLocalizationService().validateWorklogDateField(formField, dateFrom, true, worklogErrors);
        factory.getLocalizationService().validateWorklogDateField(formField, dateTo, false, worklogErrors);

        if (!worklogErrors.isEmpty()) {
            return;
        }

        if (!isPeriodValid(dateFrom, dateTo)) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.period.invalid")));
        }

        if (!worklogErrors.isEmpty()) {
            return;
        }

        // start keeps the time parsed from the from-date, while end comes from parseDefault; the
        // loop compares full date-times.
        LocalDateTime start = new LocalDateTime(factory.getLocalizationService().parseWorklogFromDate(dateFrom));
        LocalDateTime end = new LocalDateTime(factory.getLocalizationService().parseDefault(dateTo));

        // For a range from the 1st to the 3rd of a month, the 1st, 2nd and 3rd are validated.
        // After the 3rd, start moves to the 4th, which is past end, so the loop stops.
        do {
            // Each day goes back to text, with or without a start time as the global config says,
            // because validateDateField takes a string.
            String sDate = factory.getLocalizationService().formatDefault(start.toDate()
                    , factory.getGlobalConfig().isLogWorkWithStartTime());

            validateDateField(formField, sDate, username, worklogErrors, true, false);

            start = start.plusDays(1);
        } while ((worklogErrors.isEmpty())
                && (start.compareTo(end) <= 0));
    }


    /**
     * Looks up the user by name and lets the worklog validation service parse the text. Callers
     * read getType() for EMPTY_TIME or NOT_A_NUMBER, and getSeconds() otherwise.
     */
    private TimeEntryValidationResult validateTimeEntry(String time, String username) {
        User user = factory.getUserManager().getUser(username);
        return factory.getWorklogValidationService().validateTimeEntry(time, user);
    }

    /**
     * If the old time is 3h (10800 s) and the new time 5h (18000 s), 7200 extra seconds are
     * checked on the worklog's start date for its author. Keeping or lowering the hours skips the
     * check.
     */
    private void validateMaxSecondsPerDayUpdateHours(Collection<TempoErrorRepresentation> worklogErrors, String id,
                                                     TimeEntryValidationResult seconds) {
        Worklog worklog = this.factory.getWorklogManager().getById(Long.valueOf(id));
        long oldTimeSpent = worklog.getTimeSpent();
        if (seconds.getSeconds() > oldTimeSpent) {
            validateMaxHoursPerDay(worklogErrors, seconds.getSeconds() - oldTimeSpent, worklog.getStartDate(), worklog.getStartDate(), worklog.getAuthor());
        }
    }

    /**
     * Both bounds come from the same parsed date, so the span is that single day.
     */
    private void validateMaxHoursPerDayUpdateDate(Collection<TempoErrorRepresentation> worklogErrors, String id, String date) {
        Worklog worklog = this.factory.getWorklogManager().getById(Long.valueOf(id));
        validateMaxHoursPerDay(worklogErrors, worklog.getTimeSpent(), this.factory.getLocalizationService().parseDefault(date), this.factory.getLocalizationService().parseDefault(date), worklog.getAuthor());
    }

    /**
     * Adds a no-permission error when the logged-in user may not edit the worklog. The id must
     * parse as a long.
     */
    private void validateWorklogEditable(Collection<TempoErrorRepresentation> worklogErrors, String formField, String id) {
        Worklog worklog = this.factory.getWorklogManager().getById(Long.valueOf(id));
        if (!this.factory.getWorklogValidationService().canEditWorklog(this.authCtx.getLoggedInUser(), worklog)) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.worklog.noPermission")));
        }
    }

    /**
     * Adds at most one error under the given field. The selected user must be known to the team
     * service. Logging for someone else needs the logged-in user to be a team lead,
     * isAdminCanLogWork to be set, and the selected user to be in that lead's team.
     */
    private void validateUser(Collection<TempoErrorRepresentation> worklogErrors, String formField, String selectedUser) {
        User currentUser = this.authCtx.getLoggedInUser();
        if (!this.factory.getTeamService().isTempoUser(selectedUser)) {
            worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.user.not.tempo.user")));
        } else if (!selectedUser.equals(currentUser.getName())) {
            if ((this.factory.getTeamService().isLead(currentUser)) && (!this.factory.getGlobalConfig().isAdminCanLogWork())) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.admin.can.not.log.for.others")));
            } else if (!this.factory.getTeamService().isLead(currentUser)) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.user.can.not.log.for.others")));
            } else if (!this.factory.getTeamService().isMemberInTeamForLead(this.factory.getUserManager().getUser(selectedUser), currentUser)) {
                worklogErrors.add(new TempoErrorRepresentation(formField, this.authCtx.getI18nHelper().getText("tempo.error.user.not.in.your.team")));
            }
        }
    }

    /**
     * When period is false, the end date text is not used and the span is the start day alone.
     */
    private void validateMaxSecondsPerDay(Collection<TempoErrorRepresentation> worklogErrors, TimeEntryValidationResult secondsSpent,
                                          String startDate, String endDate, String selectedUser, boolean period) {
        Date sDate = this.factory.getLocalizationService().parseDefault(startDate);
        Date eDate = this.factory.getLocalizationService().parseDefault(endDate);
        if (!period) {
            eDate = sDate;
        }
        validateMaxHoursPerDay(worklogErrors, secondsSpent.getSeconds(), sDate, eDate, selectedUser);
    }

    /**
     * A cap below 1 turns the check off. Otherwise the cap in seconds is hours times the hour
     * length: a cap of 8 gives 28800. It searches the author's logged work over the span, grouped
     * by author, and adds timeSpent to each day's total. With 7h logged (25200) and 2h new (7200),
     * the total of 32400 exceeds 28800, so one error under "time" names that day, both durations
     * and the cap. Only the first day over the cap is reported.
     */
    private void validateMaxHoursPerDay(Collection<TempoErrorRepresentation> worklogErrors, long timeSpent, Date startDate, Date endDate, String author) {
        int maxHoursPerDayPerUser = this.factory.getGlobalConfig().getMaxHoursPerDayPerUser();
        if (maxHoursPerDayPerUser < 1) {
            return;
        }
        long maxSecondsPerDay = maxHoursPerDayPerUser * DateUtils.Duration.HOUR.getSeconds();
        DaySpan daySpan = new DaySpan(this.factory, startDate, endDate);
        com.pridedor.view.Context ctx = new com.pridedor.view.Context(this.factory, this.factory.getUserManager().getUser(author));
        Query query = new Query(ctx).whereDays(daySpan).whereUser(ctx.getUser());
        Result result = this.factory.getTqlSearchService().search(ctx.getUser(), query);
        GroupResult groupResult = result.groupBy("author");
        for (TempoLogDay tld : groupResult.getDays()) {
            if (tld.getSeconds() + timeSpent > maxSecondsPerDay) {
                worklogErrors.add(new TempoErrorRepresentation(FORM_FIELD_TIME, this.authCtx.getI18nHelper().getText("tempo.error.tooManyHoursPerDayPerUser", tld.getDay()
                        .getFullDate() + ": " + TempoWorklogManager.getDurationString(tld.getSeconds()) + "+"
                        + TempoWorklogManager.getDurationString(timeSpent), TempoWorklogManager.getDurationString(maxSecondsPerDay))));
                return;
            }
        }
    }
}
