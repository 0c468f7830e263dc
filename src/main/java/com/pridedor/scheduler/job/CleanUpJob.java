/*
 * Quartz job that looks up the scheduler service in the host's OSGi registry on each run and hands
 * it the clean-up of grace periods; when no service is found it logs a warning and skips this run.
 */
package com.pridedor.scheduler.job;

import com.atlassian.jira.ComponentAccessor;
import com.pridedor.scheduler.TempoSchedulerService;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Hourly: drops the grace periods whose open-until time has passed.
 */
public class CleanUpJob implements Job {
    private static final Logger log = Logger.getLogger(CleanUpJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        TempoSchedulerService schedulerService = ComponentAccessor.getOSGiComponentInstanceOfType(TempoSchedulerService.class);
        // A null lookup ends the run with only a warning, so no exception reaches the scheduler.
        if (schedulerService == null) {
            log.warn("Scheduler service not available, grace periods not cleaned up");
            return;
        }
        schedulerService.cleanUpGracePeriods();
    }
}
