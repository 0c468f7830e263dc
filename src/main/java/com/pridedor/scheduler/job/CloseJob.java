package com.pridedor.scheduler.job;

import com.atlassian.jira.ComponentAccessor;
import com.pridedor.scheduler.JobProperties;
import com.pridedor.scheduler.TempoSchedulerService;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Every few minutes: once registration for the period has closed (the close job's next
 * execution time) and the close scheduler is enabled, closes the timesheets up to the period end
 * and moves the close job on to the next period.
 */
public class CloseJob implements Job {
    private static final Logger log = Logger.getLogger(CloseJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        TempoSchedulerService schedulerService = ComponentAccessor.getOSGiComponentInstanceOfType(TempoSchedulerService.class);
        if (schedulerService == null) {
            log.warn("Scheduler service not available, timesheets not closed");
            return;
        }
        JobProperties properties = schedulerService.getCloseProperties();
        if (properties != null && properties.isDue(new Date()) && schedulerService.isCloseSchedulerEnabled()) {
            log.info("Closing timesheets up to " + properties.getCloseDate());
            schedulerService.closeForTimesheet(properties.getCloseDate());
            schedulerService.updateCloseProperties();
        }
    }
}
