// Stand-in for the issue tracker host: one user's preferences.
package com.atlassian.core.user.preferences;

import com.google.common.collect.Maps;

import java.util.Map;

public class Preferences {

    private final Map<String, String> values = Maps.newConcurrentMap();

    /**
     * The stored preference; null when unset.
     */
    public String getString(String key) {
        return values.get(key);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }
}
