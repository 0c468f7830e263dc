// Stand-in for the issue tracker host: plug-in settings, a separate store per key.
package com.atlassian.sal.api.pluginsettings;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

public class PluginSettingsFactory {

    private final ConcurrentMap<String, PluginSettings> settings = Maps.newConcurrentMap();

    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key, k -> new PluginSettings());
    }
}
