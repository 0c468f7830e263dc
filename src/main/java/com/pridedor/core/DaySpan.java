package com.pridedor.core;

import com.google.common.collect.Lists;
import com.pridedor.TempoServiceFactory;
import com.pridedor.common.TempoDateUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The days from start to end, both included. Every iteration hands out the same Day objects.
 */
public class DaySpan implements Iterable<Day> {

    private final List<Day> days = Lists.newArrayList();
    private final Date start;
    private final Date end;

    /**
     * The span starts on start's day at 00:00 and ends on end's day at 23:59:59.999.
     */
    public DaySpan(TempoServiceFactory factory, Date start, Date end) {
        this.start = TempoDateUtils.getDateTruncated(start).getTime();
        this.end = TempoDateUtils.getSafeEndDate(end).toDate();
        LocalDate last = new LocalDate(end);
        for (LocalDate day = new LocalDate(start); !day.isAfter(last); day = day.plusDays(1)) {
            days.add(new Day(day.toDate(), factory));
        }
    }

    @Override
    public Iterator<Day> iterator() {
        return getDays().iterator();
    }

    public List<Day> getDays() {
        return Collections.unmodifiableList(days);
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public Day getFirst() {
        return days.get(0);
    }

    /**
     * Whether the span's last day is over.
     */
    public boolean isPast() {
        return new Date().after(end);
    }
}
