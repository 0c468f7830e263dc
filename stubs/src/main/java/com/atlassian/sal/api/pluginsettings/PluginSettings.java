// Stand-in for the issue tracker host: one plug-in's stored settings.
package com.atlassian.sal.api.pluginsettings;

import com.google.common.collect.Maps;

import java.util.Map;

public class PluginSettings {

    private final Map<String, Object> values = Maps.newConcurrentMap();

    /**
     * The stored value; null for an absent key.
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Stores the value (null removes it) and returns the previous one.
     */
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
