package com.pridedor.scheme.workload;

/**
 * A workload scheme: the seconds required on each day of the week.
 */
public class WorkloadSchemeModel {

    private final long[] secondsPerDay;

    /**
     * @param secondsPerDay required seconds indexed by Calendar.DAY_OF_WEEK (1 = Sunday .. 7)
     */
    public WorkloadSchemeModel(long[] secondsPerDay) {
        this.secondsPerDay = secondsPerDay;
    }

    public long getRequiredSeconds(int dayOfWeek) {
        return secondsPerDay[dayOfWeek];
    }
}
