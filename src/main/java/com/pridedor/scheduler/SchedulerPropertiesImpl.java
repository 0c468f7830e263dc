/*
 * Default implementation of the scheduler settings, read from and written to one XML element. The
 * string constructor starts from the field defaults and overrides each one from its attribute.
 * getXmlElement writes every field, so a written element reads back to the same values. The
 * protected no-argument constructor leaves only the defaults; DefaultScheduleModel reaches it by
 * subclassing with no body.
 */
package com.pridedor.scheduler;

import java.io.StringReader;
import java.util.Calendar;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Scheduler settings kept as
 * {@code <scheduler name="" type="weekly" enabled="true" active="true" remindAll="true"
 * remindUncomplete="true" weekday="1" daysOpenAfterEnddate="2" hoursSentBeforeCloseTime="24"/>};
 * a missing attribute keeps its default.
 */
public class SchedulerPropertiesImpl implements SchedulerProperties {

    protected String schedulerName = "Timesheet scheduler";
    protected String type = "period";
    /**
     * The four flags start false and are never given another default.
     */
    protected boolean schedulerEnabled;
    protected boolean active;
    protected boolean reminderForAllEnabled;
    protected boolean reminderForUncompleteEnabled;
    /**
     * Calendar.SUNDAY is the int 1, and the weekday is stored and written as that int.
     */
    protected int weekday = Calendar.SUNDAY;
    protected int daysOpenAfterEnddate = 2;
    protected int hoursSentBeforeCloseTime = 24;

    protected SchedulerPropertiesImpl() {
    }

    public SchedulerPropertiesImpl(String xmlString) {
        Element element;
        try {
            // Null or malformed text becomes an IllegalArgumentException that carries the raw
            // input.
            element = new SAXBuilder().build(new StringReader(xmlString)).getRootElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid scheduler settings: " + xmlString, e);
        }
        schedulerName = getString(element, "name", schedulerName);
        type = getString(element, "type", type);
        // Boolean.parseBoolean gives false for a missing attribute or any value other than "true"
        // in any letter case, so each flag is false unless stated.
        schedulerEnabled = Boolean.parseBoolean(element.getAttributeValue("enabled"));
        active = Boolean.parseBoolean(element.getAttributeValue("active"));
        reminderForAllEnabled = Boolean.parseBoolean(element.getAttributeValue("remindAll"));
        reminderForUncompleteEnabled = Boolean.parseBoolean(element.getAttributeValue("remindUncomplete"));
        // A missing numeric attribute falls back to the field default (1, 2 or 24). A present but
        // non-numeric value throws NumberFormatException, which is not wrapped like the XML
        // errors.
        weekday = Integer.parseInt(getString(element, "weekday", String.valueOf(weekday)));
        daysOpenAfterEnddate = Integer.parseInt(getString(element, "daysOpenAfterEnddate", String.valueOf(daysOpenAfterEnddate)));
        hoursSentBeforeCloseTime = Integer.parseInt(getString(element, "hoursSentBeforeCloseTime", String.valueOf(hoursSentBeforeCloseTime)));
    }

    /**
     * Falls back only when the attribute is absent; an empty attribute comes back as the empty
     * string.
     */
    private static String getString(Element element, String attribute, String defaultValue) {
        String value = element.getAttributeValue(attribute);
        return value == null ? defaultValue : value;
    }

    @Override
    public Element getXmlElement() {
        Element element = new Element("scheduler");
        // Every attribute is written, even where it equals the default, so the stored text is
        // complete on its own.
        element.setAttribute("name", schedulerName);
        element.setAttribute("type", type);
        element.setAttribute("enabled", String.valueOf(schedulerEnabled));
        element.setAttribute("active", String.valueOf(active));
        element.setAttribute("remindAll", String.valueOf(reminderForAllEnabled));
        element.setAttribute("remindUncomplete", String.valueOf(reminderForUncompleteEnabled));
        element.setAttribute("weekday", String.valueOf(weekday));
        element.setAttribute("daysOpenAfterEnddate", String.valueOf(daysOpenAfterEnddate));
        element.setAttribute("hoursSentBeforeCloseTime", String.valueOf(hoursSentBeforeCloseTime));
        return element;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isReminderForAllEnabled() {
        return reminderForAllEnabled;
    }

    @Override
    public boolean isReminderForUncompleteEnabled() {
        return reminderForUncompleteEnabled;
    }

    @Override
    public int getWeekday() {
        return weekday;
    }

    @Override
    public int getDaysOpenAfterEnddate() {
        return daysOpenAfterEnddate;
    }

    @Override
    public int getHoursSentBeforeCloseTime() {
        return hoursSentBeforeCloseTime;
    }

    @Override
    public String getSchedulerName() {
        return schedulerName;
    }
}
