package com.pridedor.runtime;

import com.atlassian.plugin.PluginAccessor;

/**
 * What the host offers beside this plug-in at run time.
 */
public class RuntimeService {

    private final PluginAccessor pluginAccessor;

    public RuntimeService(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Whether the agile board plug-in is enabled in the host, which turns on the links to its boards.
     */
    public boolean isGreenhopperPluginInstalled() {
        return pluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira");
    }
}
