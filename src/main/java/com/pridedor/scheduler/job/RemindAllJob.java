package com.pridedor.scheduler.job;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.pridedor.TempoServiceFactory;
import com.pridedor.scheduler.JobProperties;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Hourly: once the period has ended (the job's next execution time), sends every user of the
 * plug-in the reminder with their hours, then moves the job on to the next period.
 */
public class RemindAllJob implements Job {
    private static final Logger log = Logger.getLogger(RemindAllJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        TempoSchedulerService schedulerService = ComponentAccessor.getOSGiComponentInstanceOfType(TempoSchedulerService.class);
        TempoServiceFactory factory = ComponentAccessor.getOSGiComponentInstanceOfType(TempoServiceFactory.class);
        if (schedulerService == null || factory == null) {
            log.warn("Timesheet services not available, no reminders sent");
            return;
        }
        JobProperties properties = schedulerService.getRemindAllProperties();
        if (properties == null || !properties.isDue(new Date())) {
            return;
        }
        Date closingDate = getClosingDate(schedulerService, properties);
        for (User user : factory.getTeamService().getTempoUsers()) {
            sendReminder(schedulerService, factory, user, properties, closingDate, false);
        }
        schedulerService.updateRemindAllProperties();
    }

    /**
     * When registration closes: the close job's next run, or the period end without one.
     */
    static Date getClosingDate(TempoSchedulerService schedulerService, JobProperties properties) {
        JobProperties closeProperties = schedulerService.getCloseProperties();
        if (closeProperties != null && closeProperties.getNextExecuteDate() != null) {
            return closeProperties.getNextExecuteDate();
        }
        return properties.getCloseDate();
    }

    /**
     * Sends one user the remind-all or the uncomplete reminder; a failure is logged so the other
     * users still get theirs.
     */
    static void sendReminder(TempoSchedulerService schedulerService, TempoServiceFactory factory, User user,
                             JobProperties properties, Date closingDate, boolean uncompleteOnly) {
        String email = user.getEmailAddress();
        if (StringUtils.isBlank(email)) {
            log.info("No e-mail address for " + user.getName() + ", no reminder sent");
            return;
        }
        try {
            if (uncompleteOnly) {
                schedulerService.sendRemindUncompleteEmail(factory, user, email, properties, closingDate);
            } else {
                schedulerService.sendRemindAllEmail(factory, user, email, properties, closingDate);
            }
        } catch (Exception e) {
            log.error("Could not send the reminder to " + user.getName(), e);
        }
    }
}
