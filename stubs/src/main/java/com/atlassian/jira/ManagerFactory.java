// Stand-in for the issue tracker host: the shared Quartz scheduler.
package com.atlassian.jira;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class ManagerFactory {

    private static Scheduler scheduler;

    /**
     * The host's scheduler: an in-memory Quartz scheduler with daemon threads, created on first use
     * and started by the start (StandInHost), so that in tests no job fires unless a test runs it.
     */
    public static synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null) {
            Properties properties = new Properties();
            properties.setProperty("org.quartz.scheduler.instanceName", "StandInScheduler");
            properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            properties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
            properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
            properties.setProperty("org.quartz.threadPool.threadCount", "2");
            properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            scheduler = new StdSchedulerFactory(properties).getScheduler();
        }
        return scheduler;
    }
}
