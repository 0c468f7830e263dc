// Stand-in for the issue tracker host: durations.
package com.atlassian.core.util;

public class DateUtils {

    public enum Duration {
        MINUTE(60), HOUR(3600);

        private final long seconds;

        Duration(long seconds) {
            this.seconds = seconds;
        }

        public long getSeconds() {
            return seconds;
        }
    }

    /**
     * Parses a duration such as "1h 30m", "2h", "45m", "1d" or "1w", optionally negative
     * ("-1h 30m"), into seconds; a day has the given hours, a week five days.
     *
     * @throws IllegalArgumentException when the text is blank or not such a duration
     */
    public static long getDurationSeconds(String text, long hoursPerDay) {
        String trimmed = text == null ? "" : text.trim();
        boolean negative = trimmed.startsWith("-");
        String[] parts = (negative ? trimmed.substring(1) : trimmed).trim().split("\\s+");
        if (trimmed.isEmpty() || parts[0].isEmpty()) {
            throw new IllegalArgumentException("Invalid duration: '" + text + "'");
        }
        long seconds = 0;
        for (String part : parts) {
            if (!part.matches("\\d+[wdhm]")) {
                throw new IllegalArgumentException("Invalid duration: '" + text + "'");
            }
            long amount = Long.parseLong(part.substring(0, part.length() - 1));
            switch (part.charAt(part.length() - 1)) {
                case 'w':
                    seconds += amount * 5 * hoursPerDay * Duration.HOUR.getSeconds();
                    break;
                case 'd':
                    seconds += amount * hoursPerDay * Duration.HOUR.getSeconds();
                    break;
                case 'h':
                    seconds += amount * Duration.HOUR.getSeconds();
                    break;
                default:
                    seconds += amount * Duration.MINUTE.getSeconds();
            }
        }
        return negative ? -seconds : seconds;
    }
}
