/*
 * Declares the persistence operations behind the scheduler. It loads and saves the settings, and
 * builds or updates the remind-all, remind-uncomplete and close job records from given settings.
 * It also keeps per-job e-mail templates and subjects and grace periods, and computes period end
 * and registration closing dates.
 */
package com.pridedor.scheduler;

import java.util.Date;
import java.util.Map;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Scheduler settings, job settings, templates and grace periods, implemented by SchedulerSettingsHandlerImpl.
 */
public interface SchedulerSettingsHandler {

    SchedulerProperties getSchedulerSettings();

    void removeScheduler();

    /**
     * Both save overloads declare a plain Exception, so callers must handle any failure; the
     * second one adds a reset flag.
     */
    void saveSchedulerSettings(SchedulerProperties settings) throws Exception;

    void saveSchedulerSettings(SchedulerProperties settings, boolean reset) throws Exception;

    JobProperties getJobSettings(String jobPropertyName, String schedulerType);

    void saveSchedulerEmailTemplate(String propertyKey, String jobType, String templateString) throws GenericEntityException;

    void saveSchedulerEmailSubject(String propertyKey, String jobType, String subject) throws GenericEntityException;

    String getSchedulerEmailTemplate(String propertyName, String jobType);

    String getSchedulerEmailSubject(String propertyName, String jobType);

    /**
     * Grace periods cross this interface as raw Maps; GracePeriodService stores such a map as user
     * key to GracePeriodModel.
     */
    void saveGracePeriods(Map gracePeriods);

    void removeGracePeriod(GracePeriodModel gracePeriod);

    void saveCloseDate(Date closeDate);

    JobProperties createRemindAllJobProperties(SchedulerProperties settings);

    Date getSchedulerPeriodEndDate(String schedulerType, String periodId, int weekday);

    JobProperties updateRemindAllProperties(SchedulerProperties settings);

    JobProperties createRemindUncompleteJobProperties(SchedulerProperties settings);

    Date getRegistrationClosingTime(Date periodEndDate, int daysOpen);

    Map getGracePeriods();

    JobProperties createCloseJobProperties(SchedulerProperties settings);

    JobProperties updateCloseProperties(SchedulerProperties settings);

    JobProperties updateRemindUncompleteProperties(SchedulerProperties settings);
}
