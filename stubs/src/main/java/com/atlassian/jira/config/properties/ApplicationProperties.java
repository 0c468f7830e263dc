// Stand-in for the issue tracker host: the application's settings.
package com.atlassian.jira.config.properties;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Settings set by the administrator, backed by the defaults the application ships.
 */
public class ApplicationProperties {

    private final Map<String, String> values = Maps.newConcurrentMap();
    private final Map<String, String> defaults = Maps.newConcurrentMap();

    /**
     * The value set for the key; null when unset.
     */
    public String getString(String key) {
        return values.get(key);
    }

    /**
     * The value set for the key, else its default; null when neither exists.
     */
    public String getDefaultBackedString(String key) {
        String value = values.get(key);
        return value != null ? value : defaults.get(key);
    }

    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public boolean getOption(String key) {
        return Boolean.parseBoolean(getDefaultBackedString(key));
    }

    public void setDefault(String key, String value) {
        defaults.put(key, value);
    }
}
