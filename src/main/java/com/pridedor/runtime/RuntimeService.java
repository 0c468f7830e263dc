package com.pridedor.runtime;

/**
 * What the host offers beside this plug-in at run time.
 */
public class RuntimeService {

    /**
     * Whether the agile board plug-in is installed, which turns on the links to its boards. The
     * host this plug-in runs in offers no registry of other plug-ins to ask, and none is installed
     * beside it, so this is false.
     */
    public boolean isGreenhopperPluginInstalled() {
        return false;
    }
}
