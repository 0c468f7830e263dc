/*
 * Stores and reads the timesheet scheduler configuration and works out when its jobs run.
 * Everything is kept as string properties under one entity ("Tempo.Scheduler", id 1): the main
 * settings XML, one XML entry per job (key name plus scheduler type), email templates and
 * subjects, and the close date. Job dates come from the period config, and work days come from the
 * default workload scheme and its holidays. Saving settings that are active, with reset, first
 * deletes the three job entries for that type. It then writes a new entry for each enabled
 * reminder and always writes the close job. Grace periods are handed straight to
 * GracePeriodService.
 */
package com.pridedor.scheduler;

import com.atlassian.core.util.map.EasyMap;
import com.pridedor.common.TempoDateUtils;
import com.pridedor.core.holiday.api.HolidayManager;
import com.pridedor.core.holiday.api.SchemeHolidays;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.properties.PropertyService;
import com.pridedor.scheduler.ao.GracePeriodService;
import com.pridedor.scheme.workload.WorkloadSchemeModel;
import com.pridedor.scheme.workload.service.WorkloadService;
import com.pridedor.service.period.config.PeriodConfig;

import is.origo.jira.service.XMLUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.ofbiz.core.entity.GenericEntityException;

public class SchedulerSettingsHandlerImpl implements SchedulerSettingsHandler {
    private static final Logger log = Logger.getLogger(SchedulerSettingsHandler.class);

    private GracePeriodService gracePeriodService;
    private PropertyService propertyService;
    private LocalizationService localizationService;
    private PeriodConfig periodConfig;
    private WorkloadService workloadService;
    private HolidayManager holidayManager;

    public SchedulerSettingsHandlerImpl(PropertyService propertyService, LocalizationService localizationService,
                                        PeriodConfig periodConfig, GracePeriodService gracePeriodService,
                                        WorkloadService workloadService, HolidayManager holidayManager) {
        this.propertyService = propertyService;
        this.localizationService = localizationService;
        this.periodConfig = periodConfig;
        this.gracePeriodService = gracePeriodService;
        this.workloadService = workloadService;
        this.holidayManager = holidayManager;
    }

	@Override
	public SchedulerProperties getSchedulerSettings() {
        // A missing or blank entry returns defaults, and those defaults are also persisted, so
        // later reads parse the stored XML instead.
        Map propertyKey = generateSchedulerPropertyParameters("Tempo.SchedulerSettings");
        String xmlString = propertyService.getString(propertyKey);
        if (StringUtils.isBlank(xmlString)) {
		    return getDefaultSettings();
        }
        return new SchedulerPropertiesImpl(xmlString);
	}

	/**
	 * Saving goes through the resetting overload, so default settings that report themselves
	 * active also create job entries. If saving fails, the error is only logged and the unsaved
	 * defaults are still returned, so the next read tries again.
	 */
	private SchedulerProperties getDefaultSettings() {
		SchedulerProperties settings = new DefaultScheduleModel();
		try {
			saveSchedulerSettings(settings);
		} catch (Exception e) {
			log.error("Error saving default scheduler settings", e);
		}

		return settings;
	}

    @Override
	public void removeScheduler() {
        Map propertyKey = generateSchedulerPropertyParameters("Tempo.SchedulerSettings");
        try {
			propertyService.remove(propertyKey);
		} catch (GenericEntityException e) {
			log.error("Error when removing scheduler settings xml", e);
		}
	}

	@Override
	public void saveSchedulerSettings(SchedulerProperties settings) throws Exception {
		saveSchedulerSettings(settings, true);
	}

	@Override
	public void saveSchedulerSettings(SchedulerProperties settings, boolean reset) throws Exception {
	    // Job entries are rebuilt only for active settings with reset set. Inactive settings, or
	    // reset false, leave any existing job entries as they are.
	    if (settings.isActive() && reset) {
	        resetJobSettings(settings);
	    }
		String xml = XMLUtil.elementToString(settings.getXmlElement());

        try {
			propertyService.store(generateSchedulerPropertyParameters("Tempo.SchedulerSettings"), xml);
		} catch (GenericEntityException e) {
			log.error("Exception in save scheduler settings xml " + e.getMessage(), e);
			// The error is rethrown after logging, so callers of either save overload see storage
			// failures.
			throw e;
		}
	}

	/**
	 * Removing all three entries first means a reminder that has been disabled leaves no stale job
	 * behind. The close job is written whatever the reminder flags say.
	 */
	private void resetJobSettings(SchedulerProperties settings) throws Exception {
        try {
            removeAllJobSettings(settings.getType());
            if (settings.isReminderForAllEnabled()) {
                saveJobSettings("Tempo.SchedulerJobRemindAll", createRemindAllJobProperties(settings), settings.getType());
            }
            if (settings.isReminderForUncompleteEnabled()) {
                saveJobSettings("Tempo.SchedulerJobRemindUncomplete", createRemindUncompleteJobProperties(settings), settings.getType());
            }
            saveJobSettings("Tempo.SchedulerJobClose", createCloseJobProperties(settings), settings.getType());
        } catch (Exception e) {
            log.error("Error when resetting Job properties", e);
            throw e;
		}

	}


	private void removeAllJobSettings(String type) throws GenericEntityException {
		log.debug("Tempo Scheduler: Remove job settings");

            // Job keys are the job name with the scheduler type appended, for example
            // "Tempo.SchedulerJobClose" + "weekly". Only the entries for the given type are
            // removed.
            Map key = generateSchedulerPropertyParameters("Tempo.SchedulerJobRemindAll"+type);
            propertyService.remove(key);

            key = generateSchedulerPropertyParameters("Tempo.SchedulerJobRemindUncomplete"+type);
            propertyService.remove(key);

            key = generateSchedulerPropertyParameters("Tempo.SchedulerJobClose"+type);
            propertyService.remove(key);
    }


    @Override
    public JobProperties getJobSettings(String jobPropertyName, String schedulerType) {
        Map propertyKey = generateSchedulerPropertyParameters(jobPropertyName+schedulerType);
        String xmlString = propertyService.getString(propertyKey);
        // Returns null when the entry is missing or blank, so callers must handle a job that was
        // never saved.
        if (!StringUtils.isBlank(xmlString)) {
            return new JobProperties(jobPropertyName+schedulerType, xmlString);
        }
        return null;
    }

    private void saveJobSettings(String propertyKey, JobProperties properties, String jobType) throws GenericEntityException {
        String jobXml = XMLUtil.elementToString(properties.getXmlElement());

        try {
            propertyService.store(generateSchedulerPropertyParameters(propertyKey+jobType), jobXml);
        } catch (GenericEntityException e) {
            log.error("Error when saving job xml", e);
            throw e;
        }
    }

    @Override
    public void saveSchedulerEmailTemplate(String propertyKey, String jobType, String templateString) throws GenericEntityException {
        try {
            // Templates use the scheduler key builder and subjects use the email-subject builder,
            // which differs only in its type value. A template and a subject with the same name
            // and job type are therefore stored as separate entries.
            propertyService.store(generateSchedulerPropertyParameters(propertyKey+jobType), templateString);
        } catch (GenericEntityException e) {
            log.error("Error when saving email template", e);
            throw e;
        }
    }

    @Override
    public void saveSchedulerEmailSubject(String propertyKey, String jobType, String subject) throws GenericEntityException {
        try {
            propertyService.store(generateEmailSubjectPropertyParameters(propertyKey+jobType), subject);
        } catch (GenericEntityException e) {
            log.error("Error when saving email subject", e);
            throw e;
        }
    }

    @Override
    public String getSchedulerEmailTemplate(String propertyName, String jobType) {
        Map propertyKey = generateSchedulerPropertyParameters(propertyName+jobType);
        return propertyService.getString(propertyKey);
    }

    @Override
    public String getSchedulerEmailSubject(String propertyName, String jobType) {
        Map propertyKey = generateEmailSubjectPropertyParameters(propertyName+jobType);
        return propertyService.getString(propertyKey);
    }

    @Override
    public void saveGracePeriods(Map gracePeriods) {
        gracePeriodService.saveAll(gracePeriods);
    }

    @Override
    public void removeGracePeriod(GracePeriodModel gracePeriod) {
        // Grace periods are deleted by the model's user key alone.
        gracePeriodService.delete(gracePeriod.getUserKey());
    }

    @Override
    public void saveCloseDate(Date closeDate) {
        // The date is stored as formatted text. Unlike the settings save, a storage error here is
        // only logged and not passed to the caller.
        String dateString = localizationService.format(closeDate, "yyyy-MM-dd HH:mm:ss");
        try {
            propertyService.store(generateCloseDatePropertyParameters(), dateString);
        } catch (GenericEntityException e) {
            log.error("Error when saving close date", e);
        }
    }

    @Override
    public JobProperties createRemindAllJobProperties(SchedulerProperties settings) {
        String type = settings.getType();
        // The remind-all job fires at the period end itself, so its next execution date and close
        // date are the same value.
        JobProperties newProperties = new JobProperties("reminderAll."+type);
        newProperties.setSchedulerType(type);
        String currentPeriod = periodConfig.getCurrentPeriodString();
        newProperties.setPeriodId(currentPeriod);
        Date periodEnd = getSchedulerPeriodEndDate(settings.getType(), currentPeriod, settings.getWeekday());
        newProperties.setNextExecuteDate(periodEnd);
        newProperties.setCloseDate(periodEnd);
        return newProperties;
    }

    @Override
    public Date getSchedulerPeriodEndDate(String schedulerType, String periodId, int weekday) {
        // For "period" the end date comes from the configured period, set to 23:59:59. Every other
        // type ignores periodId and uses the end of the current week for the given weekday.
        // "weekly" returns that date, and any other value is treated as biweekly and moved one
        // week later.
        if (schedulerType.equals("period")) {
            return TempoDateUtils.getDateAs235959(periodConfig.getPeriodEndDate(periodId).getTime());
        }
        //weekly or biweekly
        else {
            Date weekEndDate = periodConfig.getEndOfWeek(new Date(), weekday);
            if (schedulerType.equals("weekly")) {
                return weekEndDate;
            }
            else {
                //biweekly
                return new DateTime(weekEndDate).plusWeeks(1).toDate();
            }
        }
    }

    @Override
    public JobProperties updateRemindAllProperties(SchedulerProperties settings) {
        JobProperties updatedProperties = createRemindAllJobProperties(settings);
        String type = settings.getType();
        try {
            saveJobSettings("Tempo.SchedulerJobRemindAll", updatedProperties, type);
        } catch (GenericEntityException e) {
            log.error("Error saving remind all settings", e);
        }
        return updatedProperties;
    }


    @Override
    public JobProperties createRemindUncompleteJobProperties(SchedulerProperties settings) {
        String type = settings.getType();
        JobProperties newProperties = new JobProperties("reminderUncomplete."+type);
        newProperties.setSchedulerType(type);
        String currentPeriod = periodConfig.getCurrentPeriodString();
        newProperties.setPeriodId(currentPeriod);
        Date periodEnd = getSchedulerPeriodEndDate(settings.getType(), currentPeriod, settings.getWeekday());
        newProperties.setNextExecuteDate(getUncompleteReminderTime(periodEnd, settings));
        newProperties.setCloseDate(periodEnd);
        return newProperties;
    }

    @Override
    public Date getRegistrationClosingTime(Date periodEndDate, int daysOpen) {
        DateTime registrationClosingDate = new DateTime(periodEndDate);
        int daysAdded = 0;
        int daysChecked = 0;
        while (daysAdded < daysOpen) {
            // The check runs before each step. Once eight days have been checked without enough
            // work days, plain calendar days are added instead. Any daysOpen above 8 therefore
            // always ends up on this fallback.
            if (daysChecked > 7) {
                // after a week of checked days, fall back to plain calendar days
                return new DateTime(periodEndDate).plusDays(daysOpen).toDate();
            }
            registrationClosingDate = registrationClosingDate.plusDays(1);
            if (isDateWorkDay(registrationClosingDate.toDate())) {
                daysAdded++;
            }
            daysChecked++;
        }
        return registrationClosingDate.toDate();
    }

    private boolean isDateWorkDay(Date date) {
        // Each call fetches the default scheme and a one-day holiday range, so the loop above
        // costs one lookup per day checked.
        WorkloadSchemeModel workloadScheme = workloadService.getDefaultScheme();
        SchemeHolidays allSchemeHolidays = holidayManager.getAllHolidaysInPeriodForDefaultScheme(date, date);
        return workloadService.isDateWorkDate(date, workloadScheme, allSchemeHolidays);
    }

    @Override
    public Map getGracePeriods() {
        Map gracePeriods = gracePeriodService.getAll();
        // A null from the service becomes an empty map, so callers can iterate without a null
        // check.
        if (gracePeriods == null) {
            return new HashMap<String, GracePeriodModel>();
        }
        return gracePeriods;
    }

    private Date getUncompleteReminderTime(Date periodEndDate, SchedulerProperties settings) {
        // The reminder is sent a fixed number of hours before registration closes. For example,
        // closing at Tuesday 23:59:59 with 24 hours gives Monday 23:59:59.
        Date closeDate = getRegistrationClosingTime(periodEndDate, settings.getDaysOpenAfterEnddate());
        DateTime reminderDate = new DateTime(closeDate).minusHours(settings.getHoursSentBeforeCloseTime());
        return reminderDate.toDate();
    }

    @Override
    public JobProperties createCloseJobProperties(SchedulerProperties settings) {
        String type = settings.getType();
        JobProperties newProperties = new JobProperties("close."+type);
        newProperties.setSchedulerType(type);
        String currentPeriod = periodConfig.getCurrentPeriodString();
        newProperties.setPeriodId(currentPeriod);
        Date periodEnd = getSchedulerPeriodEndDate(settings.getType(), currentPeriod, settings.getWeekday());
        newProperties.setCloseDate(periodEnd);
        // The close job keeps the period end as its close date but runs when registration closes,
        // which is after the work-day grace days.
        newProperties.setNextExecuteDate(getRegistrationClosingTime(periodEnd, settings.getDaysOpenAfterEnddate()));
        return newProperties;
    }

    @Override
    public JobProperties updateCloseProperties(SchedulerProperties settings) {
        String type = settings.getType();
        // The update methods rebuild the job from the current period and store it. A save error is
        // only logged, and the rebuilt properties are returned even if they were not stored.
        JobProperties updatedProperties = createCloseJobProperties(settings);
        try {
            saveJobSettings("Tempo.SchedulerJobClose", updatedProperties, type);
        } catch (GenericEntityException e) {
            log.error("Error saving close job properties", e);
        }
        return updatedProperties;
    }


    @Override
    public JobProperties updateRemindUncompleteProperties(SchedulerProperties settings) {
        JobProperties updatedProperties = createRemindUncompleteJobProperties(settings);
        String type = settings.getType();
        try {
            saveJobSettings("Tempo.SchedulerJobRemindUncomplete", updatedProperties, type);
        } catch (GenericEntityException e) {
            log.error("Error saving remind uncomplete job properties", e);
        }
        return updatedProperties;
    }


    private Map generateSchedulerPropertyParameters(String propertyKey) {
        // All three key builders use the same entity name and id and differ only in the type
        // value. The close-date builder also uses a fixed property key.
        return EasyMap.build("entityName", "Tempo.Scheduler", "entityId", Integer.valueOf(1),
                "propertyKey", propertyKey, "type", Integer.valueOf(6));
    }

    private Map generateEmailSubjectPropertyParameters(String propertyKey) {
        return EasyMap.build("entityName", "Tempo.Scheduler", "entityId", Integer.valueOf(1),
                "propertyKey", propertyKey, "type", Integer.valueOf(5));
    }

    private Map generateCloseDatePropertyParameters() {
        return EasyMap.build("entityName", "Tempo.Scheduler", "entityId", Integer.valueOf(1),
                "propertyKey", "Tempo.ClosedForRegistrationDate", "type", Integer.valueOf(5));
    }

}
