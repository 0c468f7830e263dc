/*
 * Holds one scheduled job's state and converts it to and from a single XML element. The string
 * constructor parses the attributes with JDOM, and getXmlElement writes back only the attributes
 * that are set. Dates use one fixed text format in both directions, so a stored value reads back
 * to the same second. isDue and isPeriodically answer scheduling questions from the loaded fields.
 */
package com.pridedor.scheduler;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * One scheduled job's state: the scheduler type and period it was made for, when it next runs
 * and the period end (close date) it works on. Kept as {@code <job name="close.weekly"
 * schedulerType="weekly" periodId="0126" nextExecuteDate="2026-01-06 23:59:59"
 * closeDate="2026-01-04 23:59:59"/>}.
 */
public class JobProperties {

    /**
     * Second precision only: a Date's milliseconds are dropped when written, and parsing and
     * formatting both use the JVM's default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String name;
    private String schedulerType;
    private String periodId;
    private Date nextExecuteDate;
    private Date closeDate;

    public JobProperties(String name) {
        this.name = name;
    }

    public JobProperties(String name, String xmlString) {
        this(name);
        Element element;
        // Any failure here, including null or malformed text, becomes an IllegalArgumentException
        // naming the job and the raw text.
        try {
            element = new SAXBuilder().build(new StringReader(xmlString)).getRootElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid job settings " + name + ": " + xmlString, e);
        }
        // The root element's name is not checked, and a missing attribute leaves its field null.
        schedulerType = element.getAttributeValue("schedulerType");
        periodId = element.getAttributeValue("periodId");
        nextExecuteDate = parseDate(element.getAttributeValue("nextExecuteDate"));
        closeDate = parseDate(element.getAttributeValue("closeDate"));
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new formatter on each call avoids sharing SimpleDateFormat state, which is not
            // thread-safe.
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid job date: " + value, e);
        }
    }

    private static void setDate(Element element, String attribute, Date date) {
        if (date != null) {
            element.setAttribute(attribute, new SimpleDateFormat(DATE_FORMAT).format(date));
        }
    }

    public Element getXmlElement() {
        Element element = new Element("job");
        element.setAttribute("name", name);
        // Null fields are left out rather than written as empty attributes, so reading the element
        // back restores them as null.
        if (schedulerType != null) {
            element.setAttribute("schedulerType", schedulerType);
        }
        if (periodId != null) {
            element.setAttribute("periodId", periodId);
        }
        setDate(element, "nextExecuteDate", nextExecuteDate);
        setDate(element, "closeDate", closeDate);
        return element;
    }

    public String getSchedulerType() {
        return schedulerType;
    }

    public void setSchedulerType(String schedulerType) {
        this.schedulerType = schedulerType;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public Date getNextExecuteDate() {
        return nextExecuteDate;
    }

    public void setNextExecuteDate(Date nextExecuteDate) {
        this.nextExecuteDate = nextExecuteDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    /**
     * Whether the job follows the configured periods rather than weeks.
     */
    public boolean isPeriodically() {
        return "period".equals(schedulerType);
    }

    /**
     * Whether the next execution time has come.
     */
    public boolean isDue(Date now) {
        // A null next date is never due, and a date equal to now counts as due: next 23:59:59 and
        // now 23:59:59 gives true.
        return nextExecuteDate != null && !nextExecuteDate.after(now);
    }
}
