/*
 * Creates, edits, moves, splits and deletes Jira worklogs through WorklogUpdateHelper, which is
 * built with this object; each operation builds a helper, loads or creates the worklog, acts on
 * it, then calls cleanUp. Billing attributes and a separate billed-time value live beside each
 * worklog in PropertyService, keyed by worklog id, so they are written only once the worklog
 * exists. Logging over a period and computing a remaining estimate both walk a date range a day at
 * a time against a map of required seconds built from the user's workload scheme and holidays.
 * Further helpers format durations as text.
 */
package is.origo.jira.plugin.common;

import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Maps;
import com.pridedor.core.holiday.api.HolidayManager;
import com.pridedor.core.holiday.api.SchemeHolidays;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.issue.service.IssueService;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigService;
import com.pridedor.scheme.workload.WorkloadSchemeModel;
import com.pridedor.scheme.workload.service.WorkloadService;
import com.pridedor.service.workflow.TempoWorkflowService;
import com.pridedor.worklog.WorklogUpdateHelper;
import com.pridedor.worklog.validation.WorklogValidationService;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class TempoWorklogManager

{
	private static final Logger	log					= Logger.getLogger(TempoWorklogManager.class);

	/**
	 * Both are lengths in seconds, used by getDurationString to split a total into whole hours and
	 * leftover minutes.
	 */
	private static final long	HOUR				= DateUtils.Duration.HOUR.getSeconds();
	private static final long	MINUTE				= DateUtils.Duration.MINUTE.getSeconds();

	private static long			HALF_DAY_SECONDS	= 4 * HOUR;

	private UserManager						userManager;
	private WorklogManager					worklogManager;
	protected WorklogService				worklogService;
	private IssueService					issueService;
	private LocalizationService				localizationService;
	private TempoGlobalConfigService		globalConfigService;
	private WorklogValidationService		worklogValidationService;
	private PropertyService					propertyService;
	private JiraAuthenticationContext		jiraAuthenticationContext;
	private final TempoWorkflowService		tempoWorkflowService;
	private WorkloadService					workloadService;
	private final HolidayManager			holidayManager;

	public TempoWorklogManager(UserManager userManager, IssueService issueService, WorklogManager worklogManager, WorklogService worklogService,
								LocalizationService localizationService, TempoGlobalConfigService globalConfigService, WorklogValidationService worklogValidationService,
								PropertyService propertyService, JiraAuthenticationContext jiraAuthenticationContext, IssueManager issueManager,
								TempoWorkflowService tempoWorkflowService, HolidayManager holidayManager, WorkloadService workloadService)
	{
		this.userManager = userManager;
		this.issueService = issueService;
		this.worklogManager = worklogManager;
		this.worklogService = worklogService;
		this.localizationService = localizationService;
		this.globalConfigService = globalConfigService;
		this.worklogValidationService = worklogValidationService;
		this.propertyService = propertyService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.tempoWorkflowService = tempoWorkflowService;
		this.workloadService = workloadService;
		this.holidayManager = holidayManager;
	}

	public void create(String issueKey, Date date, String comment, String billingAttributes, long seconds, long billedSeconds, long remainingEstimate, String userId)
			throws Exception
	{
		createNewWorklog(issueKey, date, comment, billingAttributes, seconds, billedSeconds, remainingEstimate, userId);
	}

	/**
	 * Logs one worklog per day from startDate to endDate inclusive. If no day in the range
	 * requires work, every calendar day gets a worklog; otherwise only days with positive required
	 * seconds do. On a holiday that still requires time, spent and billed time are capped at that
	 * day's requirement. Example: holiday requiring 14400 with seconds 28800 logs 14400, while a
	 * normal day requiring 28800 logs the full 28800.
	 */
	public void createPeriod(String issueKey, Date startDate, Date endDate, String comment, String billingAttributes, long seconds, long secondsBilled, long remainingEstimate,
								String userId) throws Exception
	{
		User user = userManager.getUser(userId);
		WorkloadSchemeModel workloadSchemeModel = workloadService.getWorkloadSchemeForUser(user);
		SchemeHolidays schemeHolidays = holidayManager.getAllHolidaysInPeriodForUser(user, startDate, endDate);

		Map<Date, Long> requiredForDay = getRequiredSecondsForEachDay(startDate, endDate, workloadSchemeModel, schemeHolidays);
		// An empty map means the scheme gives no working day in the range, so the loop falls back
		// to logging every day.
		boolean hasNoWorkload = requiredForDay.size() == 0;

		Calendar runningDate = Calendar.getInstance();
		runningDate.setTime(startDate);
		// The do-while always logs at least startDate, even when startDate is after endDate.
		// containsKey matches on exact Date equality, so a day is found only when runningDate
		// equals the midnight Date built for it in getRequiredSecondsForEachDay.
		do
		{
			if (hasNoWorkload)
			{
				createNewWorklog(issueKey, runningDate.getTime(), comment, billingAttributes, seconds, secondsBilled, remainingEstimate, userId);
			}
			else if (requiredForDay.containsKey(runningDate.getTime()))
			{
				long requiredThisDay = requiredForDay.get(runningDate.getTime());
				boolean isHoliday = schemeHolidays.isDateHoliday(runningDate.getTime());

				// The cap applies only when the day is a holiday and the entered time reaches its
				// requirement; otherwise the entered seconds are logged unchanged, even above the
				// requirement.
				long timeSpent = seconds >= requiredThisDay && isHoliday ? requiredThisDay : seconds;
				long timeBilled = secondsBilled >= requiredThisDay && isHoliday ? requiredThisDay : secondsBilled;
				createNewWorklog(issueKey, runningDate.getTime(), comment, billingAttributes, timeSpent, timeBilled, remainingEstimate, userId);
			}

			runningDate.add(Calendar.DATE, 1);
		}
		while (runningDate.getTime().before(endDate) || runningDate.getTime().equals(endDate));

	}

	/**
	 * A blank userId builds the helper without a user; otherwise the worklog is created for that
	 * user. The worklog is created first so its id exists for the attribute and billed-time writes
	 * that follow, and the visibility role comes from global config.
	 */
	private void createNewWorklog(String issueKey, Date workDate, String comment, String billingAttributes, long timeSpent, long billedTime, long remainingEstimate, String userId)
			throws Exception
	{
		WorklogUpdateHelper newWorklogHelper;
		if (!StringUtils.isBlank(userId))
			newWorklogHelper = new WorklogUpdateHelper(this, issueKey, userId);
		else
			newWorklogHelper = new WorklogUpdateHelper(this, issueKey);

		newWorklogHelper.createWorklog(workDate, comment, timeSpent, remainingEstimate, globalConfigService.getDefaultNewWorklogsRole());
		propertyService.saveWorklogAttributes(billingAttributes, newWorklogHelper.getWorklog().getId());
		updateBilledHours(newWorklogHelper.getWorklog().getId(), timeSpent, billedTime);

		newWorklogHelper.cleanUp();
	}

	public void updateWorklogDescription(String worklogId, String comment) throws Exception
	{
		WorklogUpdateHelper worklogUpdateHelper = new WorklogUpdateHelper(this);
		worklogUpdateHelper.setWorklogById(worklogId);
		// Start date and time spent are re-read from the loaded worklog so only the comment
		// changes; -2 is passed as the remaining estimate, as in updateWorklogDate and
		// updateWorklogHours.
		worklogUpdateHelper.updateWorklog(worklogUpdateHelper.getWorklog().getStartDate(), comment, worklogUpdateHelper.getWorklog().getTimeSpent(), -2);
		worklogUpdateHelper.cleanUp();
	}

	public void updateWorklogDate(String worklogId, Date date) throws Exception
	{
		WorklogUpdateHelper worklogUpdateHelper = new WorklogUpdateHelper(this);
		worklogUpdateHelper.setWorklogById(worklogId);
		worklogUpdateHelper.updateWorklog(date, worklogUpdateHelper.getWorklog().getComment(), worklogUpdateHelper.getWorklog().getTimeSpent(), -2);
		worklogUpdateHelper.cleanUp();
	}

	public void updateWorklogHours(String worklogId, long seconds) throws Exception
	{
		WorklogUpdateHelper worklogUpdateHelper = new WorklogUpdateHelper(this);
		worklogUpdateHelper.setWorklogById(worklogId);
		worklogUpdateHelper.updateWorklog(worklogUpdateHelper.getWorklog().getStartDate(), worklogUpdateHelper.getWorklog().getComment(), seconds, -2);
		worklogUpdateHelper.cleanUp();
	}

	public void updateBilledWorklogSeconds(String worklogId, long billedSeconds) throws Exception
	{
		WorklogUpdateHelper worklogUpdateHelper = new WorklogUpdateHelper(this);
		worklogUpdateHelper.setWorklogById(worklogId);

		// The current time spent is passed so updateBilledHours can decide whether the billed
		// value differs from it.
		long wId = worklogUpdateHelper.getWorklog().getId();
		long timeSpent = worklogUpdateHelper.getWorklog().getTimeSpent();
		updateBilledHours(wId, timeSpent, billedSeconds);

		worklogUpdateHelper.cleanUp();
	}

	/**
	 * A billed value is stored only when it differs from time spent and is not -2; otherwise any
	 * stored value is deleted, so the property exists only as an override. Example: spent 3600,
	 * billed 1800 saves "1800"; billed 3600 removes an existing entry.
	 */
	public void updateBilledHours(long worklogId, long timeSpent, long billedTime)
	{
		if (timeSpent != billedTime && billedTime != -2)
		{
			propertyService.saveWorklogBilledHours(String.valueOf(billedTime), worklogId);

		}
		else if (propertyService.getWorklogBilledHours(worklogId) != null)
		{
			propertyService.deleteWorklogBilledHours(worklogId);
		}
	}

	public void updateWorklogAttributes(String worklogId, String attributes) throws Exception
	{
		WorklogUpdateHelper worklogUpdateHelper = new WorklogUpdateHelper(this);
		worklogUpdateHelper.setWorklogById(worklogId);
		propertyService.saveWorklogAttributes(attributes, worklogUpdateHelper.getWorklog().getId());
		worklogUpdateHelper.cleanUp();
	}

	public void update(String worklogId, String issueKey, String date, String comment, String billingAttributes, long seconds, long remainingEstimate) throws Exception
	{
		WorklogUpdateHelper worklogUpdateHelper = new WorklogUpdateHelper(this, issueKey);
		worklogUpdateHelper.setWorklogById(worklogId);
		// The date string is parsed with the localization service's default format; the
		// billed-time property is left untouched here.
		worklogUpdateHelper.updateWorklog(localizationService.parseDefault(date), comment, seconds, remainingEstimate);
		propertyService.saveWorklogAttributes(billingAttributes, worklogUpdateHelper.getWorklog().getId());
		worklogUpdateHelper.cleanUp();
	}

	public void remove(String worklogId, String issueKey) throws Exception
	{
		WorklogUpdateHelper worklogHelper = new WorklogUpdateHelper(this);
		worklogHelper.setWorklogById(worklogId);
		// The worklog is loaded by id alone before deletion, and cleanUp runs afterwards.
		worklogHelper.deleteWorklog();
		worklogHelper.cleanUp();
	}

	public void move(String worklogId, String issueKey, String newIssueKey, long remainingEstimate) throws Exception
	{
		// A split of 0 seconds moves the whole time spent to the new issue.
		split(worklogId, issueKey, newIssueKey, 0, remainingEstimate);
	}

	/**
	 * splitSeconds 0 means move everything. The old worklog is reduced by the moved time and a new
	 * one for the same author is created on newIssueKey from the old worklog. Attributes and
	 * billed hours are read before any change. The billed override is copied only on a full move.
	 * Example: old 7200, split 1800 leaves 5400 and creates 1800 with the attributes copied but no
	 * billed value.
	 */
	public void split(String worklogId, String issueKey, String newIssueKey, long splitSeconds, long remainingEstimate) throws Exception
	{
		WorklogUpdateHelper oldWorklogHelper = new WorklogUpdateHelper(this);
		oldWorklogHelper.setWorklogById(worklogId);
		WorklogUpdateHelper newWorklogHelper = new WorklogUpdateHelper(this, newIssueKey, oldWorklogHelper.getWorklog().getAuthor());
		String oldBillingAttribute = propertyService.getWorklogAttributeValue(oldWorklogHelper.getWorklog().getId());
		String oldBilledHours = propertyService.getWorklogBilledHoursValue(oldWorklogHelper.getWorklog().getId());

		long timeSpent;
		if (splitSeconds == 0)
			timeSpent = oldWorklogHelper.getWorklog().getTimeSpent();
		else
			timeSpent = splitSeconds;

		// Update old worklog
		oldWorklogHelper.updateWorklog(oldWorklogHelper.getWorklog().getTimeSpent() - timeSpent);

		// Create new worklog
		newWorklogHelper.createNewWorklog(timeSpent, remainingEstimate, oldWorklogHelper.getWorklog());

		oldWorklogHelper.cleanUp();
		newWorklogHelper.cleanUp();

		// Copy billing attributes
		propertyService.saveWorklogAttributes(oldBillingAttribute, newWorklogHelper.getWorklog().getId());
		if (splitSeconds == 0 && !StringUtils.isBlank(oldBilledHours))
			propertyService.saveWorklogBilledHours(oldBilledHours, newWorklogHelper.getWorklog().getId());
	}

	/**
	 * Returns the issue's estimate; when the issue or its estimate is missing, returns 0 if
	 * remaining estimate is optional and -3 otherwise, which getDurationString renders as "N/A".
	 */
	public long getRemainingSecondsEstimate(String issueKey)
	{
		Issue issue = issueService.getIssue(issueKey);
		if (issue != null && issue.getEstimate() != null)
			return issue.getEstimate();
		else if (globalConfigService.isRemainingEstimateOptional())
			return 0;
		else
			return -3;
	}

	/**
	 * Subtracts from the remaining estimate the time this log would consume. A single day
	 * subtracts secondsWorked once; a range sums each day using the same holiday cap as
	 * createPeriod. With an optional estimate a negative result becomes 0, a failure yields -2,
	 * and a -3 becomes 0 when the estimate is optional or the issue is internal.
	 */
	public long getCalculatedRemainingEstimate(String issueKey, Date fromDate, Date toDate, long secondsWorked, String userName)
	{
		boolean remainingOptional = globalConfigService.isRemainingEstimateOptional();
		long remainingSeconds = getRemainingSecondsEstimate(issueKey);
		User user = userManager.getUser(userName);
		// A missing end date makes this a single-day calculation.
		if (toDate == null)
		{
			toDate = fromDate;
		}

		WorkloadSchemeModel workloadSchemeModel = workloadService.getWorkloadSchemeForUser(user);
		SchemeHolidays schemeHolidays = holidayManager.getAllHolidaysInPeriodForUser(user, fromDate, toDate);

		if (remainingSeconds != -3)
		{
			try
			{
				Calendar from = Calendar.getInstance();
				from.setTime(fromDate);
				Calendar to = Calendar.getInstance();
				to.setTime(toDate);
				long requiredSum = 0;

				Map<Date, Long> requiredForDay = getRequiredSecondsForEachDay(fromDate, toDate, workloadSchemeModel, schemeHolidays);

				boolean hasNoWorkload = requiredForDay.size() == 0;

				// If adding remaining seconds for single day worklog
				if (toDate.equals(fromDate))
				{
					remainingSeconds -= secondsWorked;
				}
				else
				{
					// Example: three days with no workload and secondsWorked 3600 give requiredSum
					// 10800, so an estimate of 36000 becomes 25200.
					do
					{
						if (hasNoWorkload)
						{
							requiredSum += secondsWorked;
						}
						else if (requiredForDay.containsKey(from.getTime()))
						{
							long requiredThisDay = requiredForDay.get(from.getTime());
							boolean isHoliday = schemeHolidays.isDateHoliday(from.getTime());

							requiredSum += secondsWorked >= requiredThisDay && isHoliday ? requiredThisDay : secondsWorked;
						}

						from.add(Calendar.DATE, 1);
					}
					while (!from.after(to));
					remainingSeconds -= requiredSum;
				}
				if (remainingSeconds < 0 && remainingOptional) // Optional remaining estimate we don't allow negative
				{
					remainingSeconds = 0;
				}

			}
			catch (Exception e)
			{
				log.error("Exception in getCalculated remainingEstimate " + e.getMessage());
				// -2 marks a failed calculation; getDurationString shows it as an empty string.
				remainingSeconds = -2;
			}

		}

		if (remainingSeconds == -3 && (remainingOptional || issueService.isIssueInternal(issueKey)))
		{
			return 0;
		}
		else
		{

			return remainingSeconds;
		}
	}

	/**
	 * Walks the range inclusively with LocalDate in the default time zone, so each key is that
	 * day's midnight Date. Days requiring zero or fewer seconds are left out, so an empty map
	 * means no working day.
	 */
	private Map<Date, Long> getRequiredSecondsForEachDay(Date fromDate, Date toDate, WorkloadSchemeModel workloadSchemeModel, SchemeHolidays schemeHolidays)
	{
		Map<Date, Long> requiredSecondsPerDay = Maps.newHashMap();

		LocalDate from = new LocalDate(fromDate);
		LocalDate to = new LocalDate(toDate);
		do
		{
			long requiredForDay = workloadService.getRequiredSeconds(from.toDate(), workloadSchemeModel, schemeHolidays);
			if (requiredForDay > 0)
			{

				requiredSecondsPerDay.put(from.toDate(), requiredForDay);
			}
			from = from.plusDays(1);
		}
		while (!from.isAfter(to));

		return requiredSecondsPerDay;
	}

	/**
	 * Adds whole hours to the fraction of the leftover minutes before CommonModel.parseTime; 90
	 * minutes gives 1 + 0.5 = 1.5.
	 */
	public String formatDurationInHours(Duration duration)
	{
		double totalTime = duration.getStandardHours();

		double minutes = duration.getStandardMinutes() % 60;
		double remainder = minutes / 60d;
		return CommonModel.parseTime(totalTime + remainder);
	}

	/**
	 * Produces hours and minutes zero-padded to two digits; hours do not wrap at 24, so 125
	 * minutes gives "02:05" and 30 hours gives "30:00".
	 */
	public String formatDurationInMinutes(Duration duration)
	{
		StringBuilder durationBuilder = new StringBuilder();
		if (duration.getStandardHours() < 10)
		{
			durationBuilder.append("0");
		}
		durationBuilder.append(duration.getStandardHours()).append(':');
		long minutes = duration.getStandardMinutes() % 60;
		if (minutes < 10)
		{
			durationBuilder.append("0");
		}
		durationBuilder.append(minutes);

		return durationBuilder.toString();
	}

	/**
	 * null and -2 give an empty string, -3 gives "N/A" and 0 gives "0h". Otherwise the sign is
	 * taken off, whole hours and leftover minutes are formatted and the sign is put back: 5400
	 * gives "1h 30m" and -5400 gives "-1h 30m".
	 */
	public static String getDurationString(Long timeSpent)
	{
		if (timeSpent == null)
			return "";
		if (timeSpent == -2)
		{
			return "";
		}
		if (timeSpent == -3)
		{
			return "N/A";
		}
		if (timeSpent == 0L)
		{
			return "0h";
		}

		boolean negativeDuration = false;
		if (timeSpent < 0)
		{
			negativeDuration = true;
			timeSpent = Math.abs(timeSpent);
		}
		// minutes holds the leftover seconds under an hour and hours the whole-hour seconds; 30
		// seconds leaves minutes at 30, which prints as "0m".
		long minutes = timeSpent % HOUR;
		long hours = timeSpent - minutes;
		StringBuilder durationString = new StringBuilder();
		if (hours > 0)
		{
			durationString.append(String.valueOf(hours / HOUR)).append("h");
		}
		if (minutes > 0)
		{
			if (hours > 0)
			{
				durationString.append(" ");
			}

			durationString.append(String.valueOf(minutes / MINUTE)).append("m");
		}
		if (negativeDuration)
		{
			durationString.insert(0, "-");
		}
		// The logged value is the absolute one, since timeSpent was reassigned above.
		log.debug("timeSpent: " + timeSpent + " converted to: " + durationString.toString());
		return durationString.toString();
	}

	/**
	 * Valid when start lies after the epoch and is not after end; equal dates count as valid.
	 */
	public boolean isDatePeriodValid(Date start, Date end)
	{
		Calendar startCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		startCalendar.setTime(start);
		endCalendar.setTime(end);
		return (startCalendar.getTimeInMillis() > 0) && (startCalendar.before(endCalendar) || (startCalendar.equals(endCalendar)));
	}

	/**
	 * These getters expose the injected services; WorklogUpdateHelper is constructed with this
	 * object in every operation above.
	 */
	public WorklogManager getWorklogManager()
	{
		return worklogManager;
	}

	public WorklogService getWorklogService()
	{
		return worklogService;
	}

	public UserManager getUserManager()
	{
		return userManager;
	}

	public IssueService getIssueService()
	{
		return issueService;
	}

	public TempoGlobalConfigService getGlobalConfigService()
	{
		return globalConfigService;
	}

	public WorklogValidationService getWorklogValidationService()
	{
		return worklogValidationService;
	}

	public PropertyService getPropertyService()
	{
		return propertyService;
	}

	public JiraAuthenticationContext getJiraAuthenticationContext()
	{
		return jiraAuthenticationContext;
	}

	public TempoWorkflowService getTempoWorkflowService()
	{
		return tempoWorkflowService;
	}

}
