/*
 * Declares the service that drives timesheet closing and reminders. It answers whether a date is
 * closed by the scheduler and whether a user's grace period is open, and it schedules, reschedules
 * and unschedules jobs. It exposes the remind-all, remind-uncomplete and close job records and
 * sends reminder e-mails built from templates. Templates come in user-saved and default variants,
 * and rendering takes a template or fragment with an optional context map.
 */
package com.pridedor.scheduler;

import com.atlassian.crowd.embedded.api.User;
import com.pridedor.TempoServiceFactory;
import java.util.Date;
import java.util.Map;
import org.ofbiz.core.entity.GenericEntityException;
import org.quartz.SchedulerException;

/**
 * The close scheduler, reminders and grace periods, implemented by TempoSchedulerServiceImpl.
 */
public interface TempoSchedulerService {

    boolean isClosedByScheduler(Date date);

    boolean isCloseSchedulerEnabled();

    GracePeriodModel getUserGracePeriod(User user);

    void cleanUpGracePeriods();

    boolean isGraceOpenForUserAndDate(User user, Date date);

    boolean isGraceOpenForUser(User user);

    /**
     * addGracePeriod and saveUserTemplate declare GenericEntityException and unscheduleAll
     * declares Quartz's SchedulerException; no other member declares a checked exception.
     */
    void addGracePeriod(GracePeriodModel gracePeriod) throws GenericEntityException;

    void closeForTimesheet(Date closeDate);

    void getSettings();

    void reschedule();

    void rescheduleAll();

    JobProperties getRemindAllProperties();

    void updateRemindAllProperties();

    void updateRemindUncompleteProperties();

    void updateCloseProperties();

    JobProperties getRemindUncompleteProperties();

    JobProperties getCloseProperties();

    void unscheduleAll() throws SchedulerException;

    Date getFromDate(Date closeDate, String type);

    SchedulerProperties getScheduleProperties();

    /**
     * Both send methods take the User and an explicit e-mail address, plus the job record and a
     * date that ties the message to a close run.
     */
    void sendRemindAllEmail(TempoServiceFactory factory, User user, String email, JobProperties properties, Date closeSchedulerRunDate);

    void sendRemindUncompleteEmail(TempoServiceFactory factory, User user, String email, JobProperties properties, Date closeDate);

    String getEmailTemplate(TempoServiceFactory factory, String schedulerType, String templateType);

    String getEmailSubject(String schedulerType, String templateType);

    String getUserTemplate(String schedulerType, String templateType);

    String getUserTemplateSubject(String schedulerType, String templateType);

    void saveUserTemplate(String schedulerType, String templateType, String template, String subject) throws GenericEntityException;

    String getDefaultSubject(String templateType);

    String getDefaultTemplate(TempoServiceFactory factory, String schedulerType, String templateType);

    Map getDefaultEmailContext(TempoServiceFactory factory, String type);

    void createAndSendEmail(String emailAddress, String templateFragment, String subjectFragment, Map velocityContext);

    Map<String, String> getReminderTypes();

    String renderTemplate(String template);

    String renderTemplate(String template, Map context);

    String renderFragment(String fragment, Map context);
}
