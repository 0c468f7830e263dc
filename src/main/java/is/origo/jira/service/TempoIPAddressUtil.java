/*
 * Decides whether a client address is allowed by one comma-separated setting. Each entry is tried
 * in order against the trimmed address: first as exact text, then as a numeric IPv4 range when it
 * holds a dash, otherwise as an octet wildcard when it holds a star. The first entry that matches
 * returns true.
 */
package is.origo.jira.service;

import org.apache.commons.lang.StringUtils;

/**
 * Matches an address against a comma-separated list of allowed IPv4 entries: single addresses
 * ("10.0.0.5"), ranges ("10.0.0.1-10.0.0.9") and wildcards ("10.0.*.*").
 */
public class TempoIPAddressUtil {

    public static boolean allowedIp(String addr, String allowedAddresses) {
        // A blank address is refused before any entry is looked at.
        if (StringUtils.isBlank(addr)) {
            return false;
        }
        String address = addr.trim();
        for (String entry : StringUtils.split(allowedAddresses, ',')) {
            entry = entry.trim();
            // Exact text comparison comes first, so an entry is matched even when it is not a
            // parseable IPv4 address.
            if (entry.equals(address)) {
                return true;
            }
            // A dash at index 0 does not count as a range, and an entry with a dash is never tried
            // as a wildcard.
            if (entry.indexOf('-') > 0) {
                long value = toLong(address);
                long from = toLong(StringUtils.substringBefore(entry, "-").trim());
                long to = toLong(StringUtils.substringAfter(entry, "-").trim());
                // Each bound is checked against -1, so a range with an unparseable end matches
                // nothing, and so does a reversed range (from above to).
                if (value >= 0 && from >= 0 && to >= 0 && value >= from && value <= to) {
                    return true;
                }
            } else if (entry.indexOf('*') >= 0 && matchesWildcard(address, entry)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesWildcard(String address, String pattern) {
        String[] parts = address.split("\\.");
        String[] patternParts = pattern.split("\\.");
        if (parts.length != 4 || patternParts.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (!"*".equals(patternParts[i]) && !patternParts[i].equals(parts[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The IPv4 address as a number, or -1 when it is none.
     */
    private static long toLong(String address) {
        // split drops trailing empty strings, so "10.0.0." gives three parts and returns -1.
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            // The isEmpty test rejects "10..0.5", whose empty part would otherwise pass isNumeric.
            if (!StringUtils.isNumeric(part) || part.isEmpty() || part.length() > 3 || Integer.parseInt(part) > 255) {
                return -1;
            }
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }
}
