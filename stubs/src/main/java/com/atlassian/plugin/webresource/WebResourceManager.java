// Stand-in for the issue tracker host: records the web resources a page requires.
package com.atlassian.plugin.webresource;

import com.google.common.collect.Sets;

import java.util.Set;

public class WebResourceManager {

    private final Set<String> required = Sets.newLinkedHashSet();

    public synchronized void requireResource(String moduleCompleteKey) {
        required.add(moduleCompleteKey);
    }
}
