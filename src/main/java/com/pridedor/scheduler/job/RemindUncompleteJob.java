package com.pridedor.scheduler.job;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Hourly: once the reminder time before registration closes has come, reminds every user of the
 * plug-in who has logged fewer hours than required, then moves the job on to the next period.
 */
public class RemindUncompleteJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        RemindAllJob.remind(true);
    }
}
