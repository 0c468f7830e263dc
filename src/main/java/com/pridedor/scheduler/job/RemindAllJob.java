package com.pridedor.scheduler.job;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.pridedor.TempoServiceFactory;
import com.pridedor.scheduler.JobProperties;
import com.pridedor.scheduler.SchedulerSettingsHandler;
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
        remind(false);
    }

    /**
     * Once the job is due, sends the remind-all or (uncompleteOnly) the uncomplete reminder to every
     * user of the plug-in, then moves the job on. Registration closes the days open after the
     * reminder's period end.
     */
    static void remind(boolean uncompleteOnly) {
        TempoSchedulerService schedulerService = ComponentAccessor.getOSGiComponentInstanceOfType(TempoSchedulerService.class);
        TempoServiceFactory factory = ComponentAccessor.getOSGiComponentInstanceOfType(TempoServiceFactory.class);
        if (schedulerService == null || factory == null) {
            log.warn("Timesheet services not available, no reminders sent");
            return;
        }
        JobProperties properties = uncompleteOnly ? schedulerService.getRemindUncompleteProperties() : schedulerService.getRemindAllProperties();
        if (properties == null || !properties.isDue(new Date())) {
            return;
        }
        Date closingDate = ComponentAccessor.getOSGiComponentInstanceOfType(SchedulerSettingsHandler.class).getRegistrationClosingTime(
                properties.getCloseDate(), schedulerService.getScheduleProperties().getDaysOpenAfterEnddate());
        for (User user : factory.getTeamService().getTempoUsers()) {
            String email = user.getEmailAddress();
            if (StringUtils.isBlank(email)) {
                log.info("No e-mail address for " + user.getName() + ", no reminder sent");
                continue;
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
        if (uncompleteOnly) {
            schedulerService.updateRemindUncompleteProperties();
        } else {
            schedulerService.updateRemindAllProperties();
        }
    }
}
