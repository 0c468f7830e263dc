// Stand-in for the issue tracker host: the registry of the plug-ins the host has loaded and enabled.
package com.atlassian.plugin;

import com.google.common.collect.Sets;

import java.util.Set;

public class PluginAccessor {

    private final Set<String> enabled = Sets.newHashSet();

    public synchronized boolean isPluginEnabled(String pluginKey) {
        return enabled.contains(pluginKey);
    }

    /**
     * Marks the plug-in with that key as loaded and enabled.
     */
    public synchronized void enablePlugin(String pluginKey) {
        enabled.add(pluginKey);
    }
}
