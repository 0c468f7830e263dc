/*
 * Schedules timesheet reminder, close and grace-period clean-up jobs on the Jira Quartz scheduler,
 * and builds and sends the reminder emails. Spring calls afterPropertiesSet after construction to
 * get the scheduler, load the scheduler settings and, when they are enabled and active, register
 * the jobs through rescheduleAll; destroy removes all four jobs again. Settings, job properties,
 * grace periods, email templates and the close date are read from and written through the settings
 * handler, with several of them cached in fields. A reminder email flows from getEmailContext
 * through getReminderEmailData, which searches logged hours for billing, pay and flexible periods,
 * then to template and subject lookup with rendered defaults, fragment rendering and an SMTP send.
 */
package com.pridedor.scheduler;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.core.Period;
import com.pridedor.core.tql.Query;
import com.pridedor.core.tql.UserResult;
import com.pridedor.core.tql.search.TqlSearchService;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.properties.PropertyService;
import com.pridedor.scheduler.job.CleanUpJob;
import com.pridedor.scheduler.job.CloseJob;
import com.pridedor.scheduler.job.RemindAllJob;
import com.pridedor.scheduler.job.RemindUncompleteJob;
import com.pridedor.service.period.config.PeriodConfig;
import com.pridedor.view.Context;

import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.ofbiz.core.entity.GenericEntityException;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring drives the lifecycle through InitializingBean and DisposableBean. The constructor only
 * stores collaborators, so scheduler and scheduleProperties stay null until afterPropertiesSet has
 * run, and methods that read them need that call first.
 */
public class TempoSchedulerServiceImpl implements TempoSchedulerService, InitializingBean, DisposableBean {

    private final static Logger log = Logger.getLogger(TempoSchedulerServiceImpl.class);

    /**
     * Sender display name set on every reminder email in sendEmail; the address itself comes from
     * the mail server's default.
     */
    private static String REMINDER_EMAIL_FULLNAME = "Tempo Timesheet Automatic Reminder";

    /**
     * Obtained in afterPropertiesSet through getScheduler; every schedule and unschedule call in
     * this class goes through it.
     */
    private Scheduler scheduler;

    /**
     * Repeat interval for the hourly triggers: with 1, the reminder and clean-up jobs fire once an
     * hour.
     */
    private static int JOB_INTERVAL_HOURS = 1;

    /**
     * Repeat interval for the close job's minutely trigger: it fires every 5 minutes.
     */
    private static int JOB_INTERVAL_MINUTES = 5;

    /**
     * All jobs and triggers are registered in this single group, so a name plus this group is what
     * deleteJob and unscheduleJob look up.
     */
    private static String GROUP_NAME = "Tempo jobs";

    /**
     * Job names below are always passed together with their matching trigger name to unschedule
     * and the schedule helpers.
     */
    private static String REMIND_ALL_JOB = "Tempo Timesheet Reminder job";

    private static String REMIND_UNCOMPLETE_JOB = "Tempo Timesheet Uncomplete Reminder job";

    private static String CLOSE_FOR_LOG_WORK_JOB = "Tempo Close for Timesheet Log Work job";

    private static String CLEAN_GRACE_PERIOD_JOB = "Tempo Clean Up Grace Periods Job";

    private static String CLEAN_GRACE_PERIOD_TRIGGER = "Tempo Clean Job trigger";

    private static String REMIND_ALL_TRIGGER = "Tempo Timesheet Reminder job trigger";

    private static String REMIND_UNCOMPLETE_TRIGGER = "Tempo Timesheet Uncomplete Reminder job trigger";

    private static String CLOSE_FOR_LOG_WORK_TRIGGER = "Tempo Close for Timesheet Log Work job trigger";

    /**
     * Cached close date. Null means not loaded yet: isClosedByScheduler then asks the property
     * service, and closeForTimesheet overwrites it.
     */
    private Date schedulerCloseDate;

    /**
     * Maps a reminder type key to its localization key; built once in the constructor.
     */
    private Map<String, String> reminderTypes;

    /**
     * Scheduler settings loaded by getSettings; every enable check and the scheduler type used for
     * job settings come from here.
     */
    private SchedulerProperties scheduleProperties;

    private SchedulerSettingsHandler settingsHandler;

    /**
     * Job properties refreshed by rescheduleAll or the update methods. When a reminder is
     * disabled, rescheduleAll leaves its previous value in place.
     */
    private JobProperties remindAllProperties;
    private JobProperties remindUncompleteProperties;
    private JobProperties closeProperties;

    /**
     * Grace periods keyed by user key, at most one per user; filled on first use by
     * getGracePeriods.
     */
    private Map<String, GracePeriodModel> gracePeriods;

    private TemplateRenderer renderer;
    private PropertyService propertyService;
    private TqlSearchService searchService;
    private LocalizationService localizationService;
    private PeriodConfig periodConfig;

    private MailServerManager mailServerManager;

    private final UserManager userManager;
    
    /**
     * Only stores collaborators and builds the reminder-type map; no scheduler access happens
     * here, that is left to afterPropertiesSet.
     */
    public TempoSchedulerServiceImpl(SchedulerSettingsHandler settingsHandler, PropertyService propertyService,
            TemplateRenderer renderer, LocalizationService localizationService, PeriodConfig periodConfig,
            TqlSearchService searchService, MailServerManager mailServerManager, UserManager userManager) throws SchedulerException {
        this.localizationService = localizationService;
        this.periodConfig = periodConfig;
        this.propertyService = propertyService;
        this.searchService = searchService;
        this.userManager = userManager;
        log.debug("Tempo scheduler Service created");
        this.settingsHandler = settingsHandler;
        this.renderer = renderer;
        this.mailServerManager = mailServerManager;
        createReminderTypes();

    }

    /**
     * If loading the settings throws, the stored scheduler settings are removed through the
     * handler and loaded once more; a second failure propagates to Spring. reschedule then
     * registers jobs only when the loaded settings are enabled and active.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        scheduler = getScheduler();
        try {
            getSettings();
        } catch (Exception e) {
            log.error("Error creating Tempo scheduler, getting Scheduler settings, reset to default settings, disable scheduler.", e);

            settingsHandler.removeScheduler();
            getSettings();
        }

        reschedule();
    }

    /**
     * True only while close scheduling is enabled and active and the date lies strictly before the
     * close date. With a close date of 10 March 00:00, 9 March gives true and 10 March 00:00 gives
     * false. If the property service returns null, the field stays null and is asked again on the
     * next call.
     */
    @Override
    public boolean isClosedByScheduler(Date date) {
        if (isCloseSchedulerEnabled()) {
            if (schedulerCloseDate == null) {
                schedulerCloseDate = propertyService.getTimesheetCloseDate();
            }
            return (schedulerCloseDate != null && date.before(schedulerCloseDate));
        }
        return false;
    }

    @Override
    public boolean isCloseSchedulerEnabled() {
        return (this.scheduleProperties.isSchedulerEnabled() && this.scheduleProperties.isActive());
    }

    /**
     * Returns the cached entry whatever its openUntil is, so an expired grace period is still
     * returned until cleanUpGracePeriods removes it; a null user or an unknown key gives null.
     */
    @Override
    public GracePeriodModel getUserGracePeriod(User user) {
        if (user != null && getGracePeriods().containsKey(UserCompatibilityHelper.getKeyForUser(user))) {
            return gracePeriods.get(UserCompatibilityHelper.getKeyForUser(user));
        }
        return null;
    }

    private Map<String, GracePeriodModel> getGracePeriods() {
        // Loaded lazily on first use. All later reads and writes, the clean-up job's among them,
        // go through this one cached map, which is safe to share between threads.
        if (gracePeriods == null) {
            gracePeriods = new ConcurrentHashMap<String, GracePeriodModel>(settingsHandler.getGracePeriods());
        }

        return gracePeriods;
    }

    /**
     * Iterates over a copy so entries can be removed from the shared map during the loop. Each
     * period whose openUntil is already past is removed from the cache and then from the store;
     * one with openUntil later today stays until a later run.
     */
    @Override
    public void cleanUpGracePeriods() {
        Map<String, GracePeriodModel> periods = new HashMap<String, GracePeriodModel>(getGracePeriods());
        for (GracePeriodModel period: periods.values()) {
            if (new DateTime(period.getOpenUntil()).isBeforeNow()) {
                getGracePeriods().remove(period.getUserKey());
                settingsHandler.removeGracePeriod(period);
            }
        }
     }

    /**
     * Requires openUntil to still lie in the future and the date to fall between fromDate and
     * toDate, both bounds included. With from 1 March, to 31 March and openUntil tomorrow, 31
     * March at exactly toDate gives true, while any expired entry gives false whatever the date.
     */
    @Override
    public boolean isGraceOpenForUserAndDate(User user, Date date) {
        if (user == null) {
            return false;
        }

        String userKey = UserCompatibilityHelper.getKeyForUser(user);
        GracePeriodModel gracePeriod = getGracePeriods().get(userKey);
        if (gracePeriod != null) {
            if (new DateTime(gracePeriod.getOpenUntil()).isAfterNow()) {
               return date.compareTo(gracePeriod.getFromDate()) >= 0 && date.compareTo(gracePeriod.getToDate()) <= 0;
            }
        }

        return false;
    }

    /**
     * Checks only that an entry exists for the user key, not whether openUntil has passed, so it
     * can differ from isGraceOpenForUserAndDate for an expired entry. The user is passed straight
     * to getKeyForUser.
     */
    @Override
    public boolean isGraceOpenForUser(User user) {
        return getGracePeriods().containsKey(UserCompatibilityHelper.getKeyForUser(user));
    }

    /**
     * Putting under the period's user key replaces any earlier period of that user; the whole map
     * is then saved, not just the new entry.
     */
    @Override
    public void addGracePeriod(GracePeriodModel gracePeriod) throws GenericEntityException {
        getGracePeriods().put(gracePeriod.getUserKey(), gracePeriod);
        settingsHandler.saveGracePeriods(getGracePeriods());
    }


    /**
     * Persists first, then updates the cache so isClosedByScheduler uses the new date without
     * reloading it.
     */
    @Override
    public void closeForTimesheet(Date closeDate) {
        settingsHandler.saveCloseDate(closeDate);
        schedulerCloseDate = closeDate;
    }

    /**
     * Only the scheduler settings are reloaded; job properties and registered jobs change only
     * when rescheduleAll or the update methods run.
     */
    @Override
    public void getSettings() {
        this.scheduleProperties = settingsHandler.getSchedulerSettings();

    }

    /**
     * When scheduling is disabled or inactive, nothing is unscheduled here; jobs already
     * registered keep running until unscheduleAll or destroy.
     */
    @Override
    public void reschedule() {
        if (scheduleProperties.isSchedulerEnabled() && scheduleProperties.isActive()) {
            log.debug("Tempo scheduler - reschedule all " + scheduleProperties.getSchedulerName());
            rescheduleAll();
        }
    }

    /**
     * Each enabled reminder job is rescheduled, each disabled one removed. The remind-all job is
     * scheduled only when its job settings exist, while the uncomplete job is scheduled whatever
     * the handler returns. Close and clean-up jobs are scheduled on every call, regardless of the
     * reminder flags.
     */
    @Override
    public void rescheduleAll() {
        String schedulerType = scheduleProperties.getType();

        // remind all jobs
        if (scheduleProperties.isReminderForAllEnabled()) {
            // Job settings are looked up by a property key together with the scheduler type from
            // the current settings.
            remindAllProperties = settingsHandler.getJobSettings("Tempo.SchedulerJobRemindAll", schedulerType);
            if (remindAllProperties != null) {
                scheduleRemindAllJob();
            }
        } else {
            unschedule(REMIND_ALL_JOB, REMIND_ALL_TRIGGER);
        }

        // remind uncomplete jobs
        if (scheduleProperties.isReminderForUncompleteEnabled()) {
            remindUncompleteProperties = settingsHandler.getJobSettings("Tempo.SchedulerJobRemindUncomplete", schedulerType);
            scheduleRemindUncompleteJob();
        } else {
            unschedule(REMIND_UNCOMPLETE_JOB, REMIND_UNCOMPLETE_TRIGGER);
        }

        // Close properties are reloaded on every call, even though scheduleCloseJob itself does
        // not read them.
        closeProperties = settingsHandler.getJobSettings("Tempo.SchedulerJobClose", schedulerType);

        scheduleCloseJob();
        scheduleCleanJob();
    }

    @Override
    public JobProperties getRemindAllProperties() {
        return remindAllProperties;
    }

    /**
     * Each update method stores whatever the handler derives from the current scheduler settings,
     * replacing the cached job properties.
     */
    @Override
    public void updateRemindAllProperties() {
        remindAllProperties = settingsHandler.updateRemindAllProperties(scheduleProperties);
    }

    @Override
    public void updateRemindUncompleteProperties() {
        remindUncompleteProperties = settingsHandler.updateRemindUncompleteProperties(scheduleProperties);
    }

    @Override
    public void updateCloseProperties() {
        closeProperties = settingsHandler.updateCloseProperties(scheduleProperties);
    }

    @Override
    public JobProperties getRemindUncompleteProperties() {
        return remindUncompleteProperties;
    }

    @Override
    public JobProperties getCloseProperties() {
        return closeProperties;
    }


    /**
     * unschedule catches everything it meets, so none of the four removals throws out of this
     * method.
     */
    @Override
    public void unscheduleAll() throws SchedulerException {
        log.debug("Unschedule all jobs");
        unschedule(REMIND_ALL_JOB, REMIND_ALL_TRIGGER);
        unschedule(REMIND_UNCOMPLETE_JOB, REMIND_UNCOMPLETE_TRIGGER);
        unschedule(CLOSE_FOR_LOG_WORK_JOB, CLOSE_FOR_LOG_WORK_TRIGGER);
        unschedule(CLEAN_GRACE_PERIOD_JOB, CLEAN_GRACE_PERIOD_TRIGGER);
    }

    /**
     * Protected so a subclass can supply a scheduler other than the one ManagerFactory returns.
     */
    protected Scheduler getScheduler() throws SchedulerException {
        return ManagerFactory.getScheduler();
    }

    /**
     * Remind-all fires every JOB_INTERVAL_HOURS hours, starting at the next whole minute.
     */
    protected void scheduleRemindAllJob() {
        log.debug("Schedule remind all job");
        scheduleHourly(REMIND_ALL_JOB, RemindAllJob.class, REMIND_ALL_TRIGGER, JOB_INTERVAL_HOURS);
    }

    protected void scheduleRemindUncompleteJob()
    {
        log.debug("Schedule remind uncomplete job");
        scheduleHourly(REMIND_UNCOMPLETE_JOB, RemindUncompleteJob.class, REMIND_UNCOMPLETE_TRIGGER, JOB_INTERVAL_HOURS);
    }

    protected void scheduleCloseJob()
    {
        log.debug("Schedule close job");
        scheduleMinutely(CLOSE_FOR_LOG_WORK_JOB, CloseJob.class, CLOSE_FOR_LOG_WORK_TRIGGER, JOB_INTERVAL_MINUTES);
    }

    /**
     * Gives the first day covered by a close date: step back one week for weekly, two for
     * biweekly, otherwise one month, then add a day and pass the result through getDateTruncated.
     * Weekly with close date 14 March gives 8 March; any other type, "period" included, with 15
     * March gives 16 February. type must not be null, since equals is called on it.
     */
    @Override
    public Date getFromDate(Date closeDate, String type) {
        Date fromDate;
        if (type.equals("weekly")) {
            fromDate = TempoDateUtils.addWeeks(closeDate, -1);
        } else if (type.equals("biweekly")) {
            fromDate = TempoDateUtils.addWeeks(closeDate, -2);
        } else {
            fromDate = TempoDateUtils.addMonths(closeDate, -1);
        }
        return TempoDateUtils.getDateTruncated(TempoDateUtils.addDays(fromDate, 1)).getTime();
    }

    /**
     * The clean-up job runs hourly and calls back into cleanUpGracePeriods to drop expired grace
     * periods.
     */
    protected void scheduleCleanJob() {
        log.debug("Schedule clean job");
        scheduleHourly(CLEAN_GRACE_PERIOD_JOB, CleanUpJob.class, CLEAN_GRACE_PERIOD_TRIGGER, JOB_INTERVAL_HOURS);
    }

    /**
     * JobDetail is built non-volatile, durable and without recovery, per Quartz's constructor
     * order. The old job and trigger are removed before scheduling so the same names can be
     * registered again. Errors are only logged: a failure after the unschedule leaves the job
     * unregistered, while one in building the trigger keeps the old job.
     */
    protected void scheduleHourly(String jobName, @SuppressWarnings("rawtypes") Class jobClass, String triggerName, int intervalHours) {
        JobDetail jobDetail = new JobDetail(jobName, GROUP_NAME, jobClass, false, true, false);
        try {
            // TriggerUtils.getEvenMinuteDate gives the next whole minute, so a call at 10:37:20
            // starts the hourly repeats at 10:38:00.
            Date startDate = TriggerUtils.getEvenMinuteDate(new Date());
            Trigger trigger = createTrigger(jobName, triggerName, TriggerUtils.makeHourlyTrigger(intervalHours), startDate);

            unschedule(jobName, triggerName);
            this.scheduler.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            log.error("Error while scheduling " + jobName, e);
        }
    }

    /**
     * Same replace-then-schedule steps as scheduleHourly, with a repeat every intervalMinutes
     * minutes.
     */
    protected void scheduleMinutely(String jobName, @SuppressWarnings("rawtypes") Class jobClass, String triggerName, int intervalMinutes) {
        JobDetail jobDetail = new JobDetail(jobName, GROUP_NAME, jobClass, false, true, false);
        try {
            // getEvenHourDateBefore gives the top of the current hour, so a call at 10:37 anchors
            // the 5-minute repeats at 10:00 even though that start lies in the past.
            Date startDate = TriggerUtils.getEvenHourDateBefore(new Date());
            Trigger trigger = createTrigger(jobName, triggerName, TriggerUtils.makeMinutelyTrigger(intervalMinutes), startDate);

            unschedule(jobName, triggerName);
            this.scheduler.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            log.error("Error while scheduling " + jobName, e);
        }
    }

    /*
     * Unschedule a job with jobName and trigger
     */
    private void unschedule(String jobName, String triggerName) {
        log.debug("Unschedule job " + jobName + ":" + triggerName);
        try {
            this.scheduler.deleteJob(jobName, GROUP_NAME);
        } catch (Throwable e) {
            try {
                log.error("Got exception deleting job: " + jobName + ": " + e.getMessage());
            } catch (Throwable e2) {
            }
        }

        try {
            this.scheduler.unscheduleJob(triggerName, TempoSchedulerServiceImpl.GROUP_NAME);
        } catch (Throwable e) {
            try {
                log.error("Got unscheduleing job: " + jobName + ": " + e.getMessage());
            } catch (Throwable e2) {
            }
        }
    }

    /**
     * Mutates and returns the trigger made by TriggerUtils, giving it its name and binding it to
     * the job name, with both in GROUP_NAME, so Quartz links it to the JobDetail scheduled
     * together with it.
     */
    private Trigger createTrigger(String scheduledJobName, String scheduledTriggerName, Trigger trigger, Date startDate) {
        trigger.setName(scheduledTriggerName);
        trigger.setJobName(scheduledJobName);
        trigger.setGroup(GROUP_NAME);
        trigger.setJobGroup(GROUP_NAME);
        trigger.setStartTime(startDate);
        return trigger;
    }

    @Override
    public SchedulerProperties getScheduleProperties() {
        return scheduleProperties;
    }

    /**
     * Unlike the uncomplete reminder, this sends without comparing hours; subject and body are
     * picked by the scheduler type in the job properties.
     */
    @Override
    public void sendRemindAllEmail(TempoServiceFactory factory, User user, String email, JobProperties properties, Date closeSchedulerRunDate) {
        Map velocityContext = getEmailContext(factory, user, properties, closeSchedulerRunDate);
        String subjectFragment = getEmailSubject(properties.getSchedulerType(), "emailTemplateAll");
        String templateFragment = getEmailTemplate(factory, properties.getSchedulerType(), "emailTemplateAll");
        createAndSendEmail(email, templateFragment, subjectFragment, velocityContext);
    }

    /**
     * Hours arrive as strings in the context and are compared as doubles: required "40" and logged
     * "32.5" sends, "40" and "40" does not. A value that does not parse throws here, outside
     * createAndSendEmail's catch.
     */
    @Override
    public void sendRemindUncompleteEmail(TempoServiceFactory factory, User user, String email, JobProperties properties, Date closeDate) {
        Map velocityContext = getEmailContext(factory, user, properties, closeDate);
        // only remind uncomplete if user has less hours logged than required.
        if (Double.valueOf((String)velocityContext.get("hoursRequired")) > Double.valueOf((String)velocityContext.get("hoursLogged"))) {
            String subjectFragment = getEmailSubject(properties.getSchedulerType(), "emailTemplateUncomplete");
            String templateFragment = getEmailTemplate(factory, properties.getSchedulerType(), "emailTemplateUncomplete");
            createAndSendEmail(email, templateFragment, subjectFragment, velocityContext);
        }
    }

    /**
     * A saved template wins; a null, empty or whitespace-only one falls back to the rendered
     * default for the type.
     */
    @Override
    public String getEmailTemplate(TempoServiceFactory factory, String schedulerType, String templateType) {
        String template = getUserTemplate(schedulerType, templateType);
        if (StringUtils.isBlank(template)) {
            return getDefaultTemplate(factory, schedulerType, templateType);
        }
        return template;
    }

    /**
     * Same fallback rule as getEmailTemplate, but the default subject is rendered without any
     * context.
     */
    @Override
    public String getEmailSubject(String schedulerType, String templateType) {
        String template = getUserTemplateSubject(schedulerType, templateType);
        if (StringUtils.isBlank(template)) {
            return getDefaultSubject(templateType);
        }
        return template;
    }

    @Override
    public String getUserTemplate(String schedulerType, String templateType) {
        // The stored key depends only on templateType; the scheduler type selects the variant
        // stored under that key.
        return settingsHandler.getSchedulerEmailTemplate(getTemplatePropertyKey(templateType), schedulerType);

    }

    @Override
    public String getUserTemplateSubject(String schedulerType, String templateType) {
        // Subjects are stored under the template key with "Subject" appended.
        return settingsHandler.getSchedulerEmailSubject(getTemplatePropertyKey(templateType) + "Subject", schedulerType);
    }

    /**
     * Body and subject are saved in two separate calls under the two related keys.
     */
    @Override
    public void saveUserTemplate(String schedulerType, String templateType, String template, String subject) throws GenericEntityException {
        settingsHandler.saveSchedulerEmailTemplate(getTemplatePropertyKey(templateType), schedulerType, template);
        settingsHandler.saveSchedulerEmailSubject(getTemplatePropertyKey(templateType) + "Subject", schedulerType, subject);
    }

    /**
     * Any type other than emailTemplateUncomplete, unknown or null included, maps to the
     * remind-all key.
     */
    private String getTemplatePropertyKey(String templateType) {
        String dbProperty = "Tempo.SchedulerRemindAllTemplate";
        if ("emailTemplateUncomplete".equals(templateType)) {
            dbProperty = "Tempo.SchedulerRemindUncompleteTemplate";
        }

        return dbProperty;
    }

    /**
     * Here any type other than emailTemplateAll, null included, gets the uncomplete subject, while
     * getTemplatePropertyKey sends unknown types to remind-all.
     */
    @Override
    public String getDefaultSubject(String templateType) {
        if ("emailTemplateAll".equals(templateType)) {
            return renderTemplate("/templates/pridedor/scheduler/remindAllEmailSubject.vm");
        } else {
            return renderTemplate("/templates/pridedor/scheduler/remindUncompleteEmailSubject.vm");
        }
    }

    @Override
    public String getDefaultTemplate(TempoServiceFactory factory, String schedulerType, String templateType) {
        // The default body is rendered with only the show flags from getDefaultEmailContext, not
        // with user data.
        Map context = getDefaultEmailContext(factory, schedulerType);

        if ("emailTemplateAll".equals(templateType)) {
            return renderTemplate("/templates/pridedor/scheduler/remindAllEmail.vm", context);
        } else {
            return renderTemplate("/templates/pridedor/scheduler/remindUncompleteEmail.vm", context);
        }
    }

    /**
     * Mirrors the showBilling and showPay flags that getEmailContext sets for real emails.
     * "period" gives both false; "weekly" gives showBilling true, and showPay true only when the
     * pay period is shown.
     */
    @Override
    public Map getDefaultEmailContext(TempoServiceFactory factory, String type) {
        Map<String, String> contextMap = new HashMap<String, String>();
        contextMap.put("showBilling", "false");
        contextMap.put("showPay", "false");
        if (!"period".equals(type)) {
            contextMap.put("showBilling", "true");
            if (factory.getPeriodConfig().showPayPeriod()) {
                contextMap.put("showPay", "true");
            }
        }

        return contextMap;
    }

    /**
     * renderFragment rethrows as RuntimeException, and that, like any send failure, is caught and
     * logged here, so the email is dropped and the caller is not told.
     */
    @Override
    public void createAndSendEmail(String emailAddress, String templateFragment, String subjectFragment, Map velocityContext) {
        try {
            String body = renderFragment(templateFragment, velocityContext);
            String subject = renderFragment(subjectFragment, velocityContext);
            sendEmail(emailAddress, subject, body);
        } catch (Exception e) {
            log.error("Failed to create email to user: " + emailAddress + ", email: " + emailAddress, e);
        }
    }

    /**
     * Returns quietly when Jira mail sending is disabled or no default SMTP server exists;
     * otherwise sends an HTML email from the server's default address.
     */
    private void sendEmail(String emailAddress, String subject, String emailBody) throws Exception {
        if (MailFactory.isSendingDisabled()) {
            log.info("Mail sending is disabled. No mail sent to: " + emailAddress);
            return;
        }

        SMTPMailServer mailServer = mailServerManager.getDefaultSMTPMailServer();
        if (mailServer != null) {
            Email email = new Email(emailAddress);
            email.setSubject(subject).setFrom(mailServer.getDefaultFrom()).setFromName(REMINDER_EMAIL_FULLNAME);
            email.setMimeType("text/html");
            email.setBody(emailBody);
            mailServer.send(email);
        } else {
            log.info("No default SMTP mail server configured. No mail sent to " + emailAddress);
        }
    }

    /**
     * A flexible period over explicit dates, with the end passed through getDateTruncated before
     * it is set.
     */
    private Period getFlexUserPeriod(TempoServiceFactory factory, User user, Date fromDate, Date toDate) {
        return new Period.Builder(factory, user)
                .withUser(user)
                .withType("FLEX")
                .withView("DATES")
                .withStart(fromDate)
                .withEnd(TempoDateUtils.getDateTruncated(toDate).getTime())
                .build();
    }

    /**
     * A fixed period identified by its type and period number string; whether the user is a team
     * lead is looked up and passed on.
     */
    private Period getFixedUserPeriod(TempoServiceFactory factory, String selectedPeriod, String periodType, User user) {

        return Period.fromPeriod(factory,
                periodType, selectedPeriod, null, factory.getTeamService().isLead(user), user);
    }

    /**
     * Searches the period's days for the context's view user, with "today" set to the close date,
     * and returns the given user's result.
     */
    private UserResult getUserPeriodHours(Period period, User user, Date closeDate) {
        Context context = period.createContext();
        Query query = new Query(context)
            .whereDays(period)
            .whereUser(context.getViewUser())
            .withToday(closeDate);

        return searchService.search(user, query).getUserResult(user);
    }

    /**
     * Billing hours are always fetched, pay hours only when the pay period is shown. For
     * non-periodic reminders the main status covers getFromDate up to the close date and billing
     * goes into the extra statuses; for periodic ones billing becomes the main status and no
     * BILLING extra is added.
     */
    protected ReminderModel getReminderEmailData(TempoServiceFactory factory, User user, JobProperties properties, Date closeSchedulerDate) {
        // The reminder date is the moment this runs, not the close date.
        ReminderModel emailModel = new ReminderModel(user.getDisplayName(), properties.getSchedulerType(), closeSchedulerDate, factory.getGlobalConfig().getBaseURL(), new Date());
        Date fromDate = getFromDate(properties.getCloseDate(), properties.getSchedulerType());
        // The billing period number is the one containing the job's close date, from the injected
        // period config.
        String billingPeriodString = periodConfig.getPeriodNumberByDate(properties.getCloseDate(), "BILLING");
        Period billingPeriod = getFixedUserPeriod(factory, billingPeriodString, "BILLING", user);
        UserResult billingPeriodUserHours = getUserPeriodHours(billingPeriod, user, properties.getCloseDate());
        Period payPeriod = null;
        UserResult payPeriodUserHours = null;
        if (factory.getPeriodConfig().showPayPeriod()) {
            String payPeriodString = periodConfig.getPeriodNumberByDate(properties.getCloseDate(), "PAY");
            payPeriod = getFixedUserPeriod(factory, payPeriodString, "PAY", user);
            payPeriodUserHours = getUserPeriodHours(payPeriod, user, properties.getCloseDate());
        }

        Map otherStatuses = Maps.newHashMap();
        Period flexPeriod = null;
        if (!properties.isPeriodically()) {
            flexPeriod = getFlexUserPeriod(factory, user, fromDate, properties.getCloseDate());
            UserResult flexUserHours = getUserPeriodHours(flexPeriod, user, properties.getCloseDate());
            emailModel.setReminderStatus(new ReminderStatusModel(flexUserHours, fromDate, properties.getCloseDate()));
            otherStatuses.put("BILLING", getReminderStatusModel(billingPeriodUserHours, billingPeriod.getStart(), billingPeriod.getEnd()));
        } else {
            emailModel.setReminderStatus(getReminderStatusModel(billingPeriodUserHours, billingPeriod.getStart(), billingPeriod.getEnd()));
        }

        if (payPeriod != null) {
            otherStatuses.put("PAY", getReminderStatusModel(payPeriodUserHours, payPeriod.getStart(), payPeriod.getEnd()));
        }
        emailModel.setExtraStatuses(otherStatuses);

        return emailModel;
    }

    private ReminderStatusModel getReminderStatusModel(UserResult hours, Date fromDate, Date toDate) {

        return new ReminderStatusModel(hours, fromDate, toDate);
    }

    /**
     * LinkedHashMap keeps the order period, weekly, biweekly for callers listing the types.
     * getFromDate treats everything except weekly and biweekly as a one-month span.
     */
    private void createReminderTypes() {
        Map<String, String> types = new LinkedHashMap<String, String>();
        types.put("period", "tempo.admin.scheduler.reminder.type.period");
        types.put("weekly", "tempo.admin.scheduler.reminder.type.weekly");
        types.put("biweekly", "tempo.admin.scheduler.reminder.type.biweekly");
        this.reminderTypes = types;
    }

    @Override
    public Map<String, String> getReminderTypes() {
        return reminderTypes;
    }

    /**
     * A type without a localization key is returned unchanged.
     */
    public String getReminderTypeTranslated(String reminderType) {

        String typeProperty = getReminderTypes().get(reminderType);
        if (typeProperty != null) {
            return localizationService.getMessage(typeProperty);
        }
        return reminderType;
    }

    /**
     * Flattens the reminder model into string values for the templates. The main status uses plain
     * keys, the billing extra the "period-" prefix and the pay extra "period2-"; showBilling and
     * showPay are set to match which extras exist.
     */
    protected Map getEmailContext(TempoServiceFactory factory, User user, JobProperties properties, Date closeSchedulerDate) {
        ReminderModel emailModel = getReminderEmailData(factory, user, properties, closeSchedulerDate);

        Map<String, String> contextMap = new HashMap<String, String>();
        contextMap.put("userFirstName",emailModel.getUserFirstName());
        contextMap.put("userFullName", emailModel.getUserFullName());

        contextMap.put("reminderType", getReminderTypeTranslated(emailModel.getReminderType()));
        contextMap.put("dateFrom", localizationService.formatDefault(emailModel.getReminderStatus().getFromDate()));
        contextMap.put("dateTo", localizationService.formatDefault(emailModel.getReminderStatus().getToDate()));
        // Closing and reminder dates use the user's local format, while the from and to dates use
        // the default format.
        String localClosingDate = factory.getLocalizationService().getUserLocalDateFormatted(user, emailModel.getClosingDate(), true);
        contextMap.put("closingDate", localClosingDate);
        contextMap.put("hoursRequired", emailModel.getReminderStatus().getHoursRequired());
        contextMap.put("hoursLogged", emailModel.getReminderStatus().getHoursLogged());
        contextMap.put("hoursDifference", emailModel.getReminderStatus().getHoursDiff());
        contextMap.put("statusClass", emailModel.getReminderStatus().getStatusClass());

        String localReminderDate = factory.getLocalizationService().getUserLocalDateFormatted(user, emailModel.getReminderDate(), true);
        contextMap.put("now", localReminderDate);

        contextMap.put("baseURL", emailModel.getBaseUrl());
        if (emailModel.getExtraStatuses().containsKey("BILLING")) {
            contextMap.put("showBilling", "true");
            ReminderStatusModel billingModel = (ReminderStatusModel) emailModel.getExtraStatuses().get("BILLING");

            contextMap.put("period-dateFrom", localizationService.formatDefault(billingModel.getFromDate()));
            contextMap.put("period-dateTo", localizationService.formatDefault(billingModel.getToDate()));
            contextMap.put("period-hoursRequired", billingModel.getHoursRequired());
            contextMap.put("period-hoursLogged", billingModel.getHoursLogged());
            contextMap.put("period-hoursRequired-today", billingModel.getHoursRequiredToday());
            contextMap.put("period-hoursLogged-today", billingModel.getHoursLoggedToday());
            contextMap.put("period-hoursDifference", billingModel.getHoursDiff());
            contextMap.put("period-statusClass", billingModel.getStatusClass());
        } else {
            contextMap.put("showBilling", "false");
        }

        if (emailModel.getExtraStatuses().containsKey("PAY")) {
            contextMap.put("showPay", "true");
            ReminderStatusModel payModel = (ReminderStatusModel) emailModel.getExtraStatuses().get("PAY");

            contextMap.put("period2-dateFrom", localizationService.formatDefault(payModel.getFromDate()));
            contextMap.put("period2-dateTo", localizationService.formatDefault(payModel.getToDate()));
            contextMap.put("period2-hoursRequired", payModel.getHoursRequired());
            contextMap.put("period2-hoursLogged", payModel.getHoursLogged());
            contextMap.put("period2-hoursRequired-today", payModel.getHoursRequiredToday());
            contextMap.put("period2-hoursLogged-today", payModel.getHoursLoggedToday());
            contextMap.put("period2-hoursDifference", payModel.getHoursDiff());
            contextMap.put("period2-statusClass", payModel.getStatusClass());
        } else {
            contextMap.put("showPay", "false");
        }

        return contextMap;
    }

    /**
     * A render failure is logged and yields "", which getEmailSubject then returns as is, since
     * only the stored template is checked for blankness.
     */
    @Override
    public String renderTemplate(String template) {
        StringWriter w = new StringWriter();
        try {
            renderer.render(template, w);
            return w.toString();
        } catch (Exception e) {
            log.error("Failed to render template " + template, e);
            return "";
        }
    }

    @Override
    public String renderTemplate(String template, Map context) {
        StringWriter w = new StringWriter();
        try {
            renderer.render(template, context, w);
            return w.toString();
        } catch (Exception e) {
            log.error("Failed to render template " + template, e);
            return "";
        }
    }

    /**
     * Unlike renderTemplate, failures are rethrown, so createAndSendEmail stops before sending.
     */
    @Override
    public String renderFragment(String fragment, Map context) {
        try {
            return renderer.renderFragment(fragment, context);
        } catch (Exception e) {
            log.error("Failed to render fragment " + fragment, e);
            throw new RuntimeException("Failed to render fragment", e);
        }
    }

    /**
     * Called by Spring at shutdown; removes all four jobs from the scheduler.
     */
    @Override
    public void destroy() throws Exception {
        log.info("Destroying Tempo Scheduler...");
        unscheduleAll();
    }

}
