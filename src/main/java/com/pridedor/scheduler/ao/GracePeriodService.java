/*
 * Reads and writes grace periods through the host's OfBiz delegator. getAll loads every row into a
 * map keyed by user key, saveAll deletes all rows and then inserts one per map value, and delete
 * removes the rows of one user key. Dates are stored as SQL Timestamps and come back as
 * Timestamps, which are Date subclasses.
 */
package com.pridedor.scheduler.ao;

import com.atlassian.core.ofbiz.util.EntityUtils;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.Maps;
import com.pridedor.scheduler.GracePeriodModel;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Keeps the grace periods, one per user key, as "TempoGracePeriod" rows (id, userKey, fromDate,
 * toDate, openUntil) in the host's entity store.
 */
public class GracePeriodService {
    private static final Logger log = Logger.getLogger(GracePeriodService.class);

    private static final String ENTITY = "TempoGracePeriod";

    private final OfBizDelegator delegator;

    public GracePeriodService(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    /**
     * All grace periods by user key.
     */
    public Map<String, GracePeriodModel> getAll() {
        Map<String, GracePeriodModel> gracePeriods = Maps.newHashMap();
        for (GenericValue row : delegator.findByAnd(ENTITY, Collections.emptyMap())) {
            GracePeriodModel gracePeriod = new GracePeriodModel(row.getString("userKey"), row.getTimestamp("fromDate"),
                    row.getTimestamp("toDate"), row.getTimestamp("openUntil"));
            // If two rows share a user key, the one read later replaces the earlier in the map.
            gracePeriods.put(gracePeriod.getUserKey(), gracePeriod);
        }
        return gracePeriods;
    }

    /**
     * Replaces the stored grace periods with the given ones (user key to GracePeriodModel).
     */
    public void saveAll(Map gracePeriods) {
        // Removing every row first makes the given map the whole new state, so a user absent from
        // it loses their grace period. The removal and each insert are separate calls.
        delegator.removeAll(delegator.findByAnd(ENTITY, Collections.emptyMap()));
        for (Object value : gracePeriods.values()) {
            GracePeriodModel gracePeriod = (GracePeriodModel) value;
            try {
                EntityUtils.createValue(ENTITY, EasyMap.build("userKey", gracePeriod.getUserKey(),
                        "fromDate", toTimestamp(gracePeriod.getFromDate()), "toDate", toTimestamp(gracePeriod.getToDate()),
                        "openUntil", toTimestamp(gracePeriod.getOpenUntil()))).store();
            } catch (GenericEntityException e) {
                // A failed insert is logged and skipped, so the remaining periods are still
                // stored.
                log.error("Could not save the grace period of " + gracePeriod.getUserKey(), e);
            }
        }
    }

    public void delete(String userKey) {
        List<GenericValue> rows = delegator.findByAnd(ENTITY, EasyMap.build("userKey", userKey));
        delegator.removeAll(rows);
    }

    private static Timestamp toTimestamp(Date date) {
        // A null date is passed on as a null column value.
        return date == null ? null : new Timestamp(date.getTime());
    }
}
