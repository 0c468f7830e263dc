/*
 * A JSON endpoint that returns the menu of actions a user may take on a timesheet. It decides
 * whose timesheet is being shown, then builds a list of links: a view link for every caller, and
 * for team leads looking at a Tempo user, workflow, grace-period and user-settings links. Each
 * link is an Operation with a localized label and a context-relative URL. The list is returned in
 * an OperationsWrapper together with an XSRF token created for this request, which the client
 * needs to submit the dialog forms.
 */
package com.pridedor.rest.user.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.rest.Operation;
import com.pridedor.rest.OperationsWrapper;
import com.pridedor.timesheet.ao.TimesheetStatus;
import com.pridedor.timesheet.ao.TimesheetWorkflowService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Path("users/actions")
@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
@Produces(MediaType.APPLICATION_JSON)
public class UserTimesheetActionResource {

    private static final Logger log = Logger.getLogger(UserTimesheetActionResource.class);

    private final TempoServiceFactory factory;
    private final TimesheetWorkflowService workflowService;
    private final JiraAuthenticationContext authContext;
    private final XsrfTokenGenerator xsrfTokenGenerator;

    public UserTimesheetActionResource(TempoServiceFactory factory, JiraAuthenticationContext authContext, XsrfTokenGenerator xsrfTokenGenerator,
                                       TimesheetWorkflowService workflowService) {

        this.factory = factory;
        this.authContext = authContext;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.workflowService = workflowService;
    }

    @Path("timesheet")
    @GET
    public Response getWorklogActions(@Context HttpServletRequest request,
                                      @QueryParam("period") String period,
                                      @QueryParam("periodType") String periodType,
                                      @QueryParam("periodView") String periodView,
                                      @QueryParam("username") String username) {

        // The token is created from the incoming request and only returned in the wrapper, so each
        // call hands the client a fresh token.
        String token = xsrfTokenGenerator.generateToken(request);
        String contextPath = request.getContextPath();

		// The flag comes only from isLead on the logged-in user. Only a lead's username query
		// parameter is honoured; for anyone else it is ignored and replaced below.
		boolean tempoAdmin = factory.getTeamService().isLead(authContext.getLoggedInUser());
		User user;
		if (tempoAdmin) {
			// The lookup uses the URL-decoded username, while the links further down encode the
			// username exactly as it was received.
			user = factory.getUserManager().getUser(factory.getTempoHelper().URLDecode(username));
		} else {
			user = authContext.getLoggedInUser();
			// The parameter is overwritten so that every link built below points at the caller's
			// own name, whatever was requested.
			username = user.getName();
		}
		// A lead asking for a username that does not resolve gets 404 with no body, and no links
		// are built.
		if (user == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		List<Operation> operations = Lists.newArrayList();
		// The empty default means the view link simply ends after the userId when no period is
		// given.
		String periodParam = "";
		// Period is optional; when empty, the view link carries no period parameter. Separators in
		// all links are written as "&amp;" entities, not raw ampersands.
		if (StringUtils.isNotEmpty(period)) periodParam = "&amp;period="+factory.getTempoHelper().URLEncode(period);
		// The view link is added for every caller who reaches this point, lead or not, before any
		// permission-dependent actions.
		Operation timesheet = new Operation(authContext.getI18nHelper().getText("tempo.timesheet.view"),
				contextPath + "/secure/TempoUserBoard!timesheet.jspa?userId="+factory.getTempoHelper().URLEncode(username)+periodParam, "", "");
		operations.add(timesheet);
		if (tempoAdmin) {
			// The remaining actions appear only when the caller is a lead and the target is a
			// Tempo user; otherwise the response holds just the view link.
			if (factory.getTeamService().isTempoUser(user)) {
				// Names are compared rather than User objects, so a lead looking at their own
				// timesheet gets no approve, reject or open actions.
				boolean viewingOwnTimesheet = user.getName().equals(authContext.getLoggedInUser().getName());
				// Workflow actions need all three conditions: another user's timesheet, a
				// non-empty period and timesheet workflow enabled in the timesheet service.
				if (!viewingOwnTimesheet && StringUtils.isNotEmpty(period) && factory.getTimesheetService().isTimesheetWorkflowEnabled()) {
					TimesheetStatus.Status status = workflowService.getUserTimesheetStatus(user, period);

					if (StringUtils.isNotEmpty(period)) {
						// The status selects the actions. A timesheet in review gets approve and
						// reject, an approved one gets open, and any other status adds nothing.
						// The approve and reject URLs differ only in the action name.
						// defaultString turns a missing periodType or periodView into an empty
						// value instead of the text "null".
						if (status == TimesheetStatus.Status.review) {
							Operation approve = new Operation(
									authContext.getI18nHelper().getText("tempo.actions.approveTimesheet"),
									contextPath + "/secure/TempoTimesheetWorkflow!approve.jspa?username="+factory.getTempoHelper().URLEncode(username)+"&amp;period=" + factory.getTempoHelper().URLEncode(period)+"&amp;periodType="+factory.getTempoHelper().URLEncode(StringUtils.defaultString(periodType))+"&amp;periodView="+factory.getTempoHelper().URLEncode(StringUtils.defaultString(periodView)),
									"",
									"tempoaction-open-dialog-form");
							Operation reject = new Operation(
									authContext.getI18nHelper().getText("tempo.actions.rejectTimesheet"),
									contextPath + "/secure/TempoTimesheetWorkflow!reject.jspa?username="+factory.getTempoHelper().URLEncode(username)+"&amp;period=" + factory.getTempoHelper().URLEncode(period)+"&amp;periodType="+factory.getTempoHelper().URLEncode(StringUtils.defaultString(periodType))+"&amp;periodView="+factory.getTempoHelper().URLEncode(StringUtils.defaultString(periodView)),
									"",
									"tempoaction-open-dialog-form");
							operations.add(approve);
							operations.add(reject);
						}

						if (status == TimesheetStatus.Status.approved) {
							Operation open = new Operation(
									authContext.getI18nHelper().getText("tempo.actions.openTimesheet"),
									contextPath + "/secure/TempoTimesheetWorkflow!open.jspa?username="+factory.getTempoHelper().URLEncode(username)+"&amp;period=" + factory.getTempoHelper().URLEncode(period)+"&amp;periodType="+factory.getTempoHelper().URLEncode(StringUtils.defaultString(periodType))+"&amp;periodView="+factory.getTempoHelper().URLEncode(StringUtils.defaultString(periodView)),
									"",
									"tempoaction-open-dialog-form");
							operations.add(open);
						}
					}
				}

                // The grace-period link depends only on the close scheduler being enabled, not on
                // the workflow setting or on which period is shown.
                if (factory.getSchedulerService().isCloseSchedulerEnabled()){
                    Operation gracePeriod = new Operation(
                            authContext.getI18nHelper().getText("tempo.graceperiod.title"),
                            contextPath + "/secure/tempoGracePeriod!default.jspa?username="+factory.getTempoHelper().URLEncode(username),
                            "",
                            "tempoaction-open-dialog-form");
                    operations.add(gracePeriod);
                }

				// The user-settings link is added for every Tempo user a lead views, including the
				// lead's own entry.
				Operation userSettings = new Operation(
						authContext.getI18nHelper().getText("tempo.user.settings"),
						contextPath + "/secure/tempoUserSettings!default.jspa?username="+factory.getTempoHelper().URLEncode(username),
						"",
						"tempoaction-open-dialog-form");
				operations.add(userSettings);
			}
		}

        // The username and display name are HTML-escaped before going into the JSON. The title is
        // a fixed, unlocalized string.
        OperationsWrapper wrapper = new OperationsWrapper(StringEscapeUtils.escapeHtml(username), StringEscapeUtils.escapeHtml(user.getDisplayName()), "View User", token, operations);
        return Response.ok(wrapper).build();
    }
}
