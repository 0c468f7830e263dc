package com.pridedor.i18n;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.pridedor.common.TempoDateUtils;

import is.origo.jira.plugin.rest.TempoErrorRepresentation;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Date formats and texts. Dates are shown as "dd/MMM/yy" (with a start time "dd/MMM/yy h:mm a")
 * in English; the "period" parameter of the WEEK and DAY views uses "yyyy-MM-dd". Unreadable text
 * parses to epoch zero.
 */
public class LocalizationService {

    public static final String DEFAULT_FORMAT = "dd/MMM/yy";
    public static final String DEFAULT_FORMAT_WITH_TIME = "dd/MMM/yy h:mm a";
    public static final String INTERNAL_FORMAT = "yyyy-MM-dd";
    private static final String INVALID_DATE_KEY = "tempo.error.invalidDate";

    private final JiraAuthenticationContext authContext;
    private final TimeZoneManager timeZoneManager;

    public LocalizationService(JiraAuthenticationContext authContext, TimeZoneManager timeZoneManager) {
        this.authContext = authContext;
        this.timeZoneManager = timeZoneManager;
    }

    /**
     * The logged-in user's current wall-clock time, as a date in the server's zone.
     */
    public Date getUsersToday() {
        return new LocalDateTime(DateTimeZone.forTimeZone(timeZoneManager.getLoggedInUserTimeZone())).toDate();
    }

    public String getMessage(String key) {
        return authContext.getI18nHelper().getText(key);
    }

    public String formatDefault(Date date) {
        return format(date, DEFAULT_FORMAT);
    }

    public String formatDefault(Date date, boolean withTime) {
        return withTime ? formatDefaultWithTime(date) : formatDefault(date);
    }

    public String formatDefaultWithTime(Date date) {
        return format(date, DEFAULT_FORMAT_WITH_TIME);
    }

    public String formatInternal(Date date) {
        return format(date, INTERNAL_FORMAT);
    }

    /**
     * The date in the pattern; "" for null.
     */
    public String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    public String getUserLocalDateFormatted(User user, Date date) {
        return getUserLocalDateFormatted(user, date, false);
    }

    /**
     * The date in the default format, shown in the user's time zone.
     */
    public String getUserLocalDateFormatted(User user, Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(withTime ? DEFAULT_FORMAT_WITH_TIME : DEFAULT_FORMAT, Locale.ENGLISH);
        TimeZone zone = user == null ? timeZoneManager.getLoggedInUserTimeZone() : timeZoneManager.getTimeZoneforUser(user);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        return format.format(date);
    }

    /**
     * A date in the default format, with or without a start time.
     */
    public Date parseDefault(String text) {
        Date date = parse(text, DEFAULT_FORMAT_WITH_TIME);
        return date.getTime() != 0L ? date : parse(text, DEFAULT_FORMAT);
    }

    public Date parseInternal(String text) {
        return parse(text, INTERNAL_FORMAT);
    }

    /**
     * The whole text read in the pattern; epoch zero when it cannot be read.
     */
    public Date parse(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return new Date(0L);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        return date == null || position.getIndex() != text.trim().length() ? new Date(0L) : date;
    }

    /**
     * The start of a worklog, with its start time when one is given.
     */
    public Date parseWorklogFromDate(String date) {
        return parseDefault(date);
    }

    /**
     * A worklog date field: the from field keeps a given start time, the other fields give the day
     * at 00:00. Epoch zero when unreadable.
     */
    public Date parseWorklogDate(String date, boolean fromDateField) {
        Date parsed = parseDefault(date);
        if (fromDateField || parsed.getTime() == 0L) {
            return parsed;
        }
        return TempoDateUtils.getDateTruncated(parsed).getTime();
    }

    public void validateWorklogDateField(String formField, String date, boolean fromDateField, Collection<TempoErrorRepresentation> errors) {
        if (parseWorklogDate(date, fromDateField).getTime() == 0L) {
            errors.add(new TempoErrorRepresentation(formField, getMessage(INVALID_DATE_KEY)));
        }
    }

    /**
     * A plain date field: a date in the default format, with a start time only in a from field.
     */
    public void validateBasicDateField(String formField, String date, boolean fromDateField, Collection<TempoErrorRepresentation> errors) {
        if (!isDateValid(date, !fromDateField)) {
            errors.add(new TempoErrorRepresentation(formField, getMessage(INVALID_DATE_KEY)));
        }
    }

    /**
     * Whether the text is a date in the default format; a static date takes no time.
     */
    public boolean isDateValid(String date, boolean staticDate) {
        return (staticDate ? parse(date, DEFAULT_FORMAT) : parseDefault(date)).getTime() != 0L;
    }
}
