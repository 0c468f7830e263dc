package com.pridedor.license;

import com.pridedor.TempoServiceFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The licence state shown on the boards, read from the trial and grace-period expiration dates of
 * the global settings ("yyyy-MM-dd"). It makes and checks no licence key.
 */
public class LicenseService {

    private static final Logger log = Logger.getLogger(LicenseService.class);

    private final TempoServiceFactory factory;

    public LicenseService(TempoServiceFactory factory) {
        this.factory = factory;
    }

    /**
     * A licence with a trial expiration date is a trial, expired or not.
     */
    public boolean isTempoLicenseTrial() {
        return StringUtils.isNotBlank(factory.getGlobalConfig().getTempoTrialExpirationDate());
    }

    /**
     * The upgrade grace period runs until the end of its expiration date.
     */
    public boolean isUpgradeGracePeriodValid() {
        LocalDate end = getGracePeriodEnd();
        return end != null && !new LocalDate().isAfter(end);
    }

    public int getNumberOfGracePeriodDaysRemaining() {
        LocalDate end = getGracePeriodEnd();
        return end == null ? 0 : Math.max(0, Days.daysBetween(new LocalDate(), end).getDays());
    }

    private LocalDate getGracePeriodEnd() {
        String date = factory.getGlobalConfig().getTempoGPExpirationDate();
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return LocalDate.parse(date.trim());
        } catch (IllegalArgumentException e) {
            log.error("Invalid grace period expiration date: " + date);
            return null;
        }
    }
}
