package com.pridedor.scheduler.job;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.pridedor.TempoServiceFactory;
import com.pridedor.scheduler.JobProperties;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Hourly: once the reminder time before registration closes has come, reminds every user of the
 * plug-in who has logged fewer hours than required, then moves the job on to the next period.
 */
public class RemindUncompleteJob implements Job {
    private static final Logger log = Logger.getLogger(RemindUncompleteJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        TempoSchedulerService schedulerService = ComponentAccessor.getOSGiComponentInstanceOfType(TempoSchedulerService.class);
        TempoServiceFactory factory = ComponentAccessor.getOSGiComponentInstanceOfType(TempoServiceFactory.class);
        if (schedulerService == null || factory == null) {
            log.warn("Timesheet services not available, no reminders sent");
            return;
        }
        JobProperties properties = schedulerService.getRemindUncompleteProperties();
        if (properties == null || !properties.isDue(new Date())) {
            return;
        }
        Date closingDate = RemindAllJob.getClosingDate(schedulerService, properties);
        for (User user : factory.getTeamService().getTempoUsers()) {
            RemindAllJob.sendReminder(schedulerService, factory, user, properties, closingDate, true);
        }
        schedulerService.updateRemindUncompleteProperties();
    }
}
