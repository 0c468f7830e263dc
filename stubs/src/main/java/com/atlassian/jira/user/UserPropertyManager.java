// Stand-in for the issue tracker host: each user's property set.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.google.common.collect.Maps;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.Map;

public class UserPropertyManager {

    private final Map<String, PropertySet> propertySets = Maps.newHashMap();

    public synchronized PropertySet getPropertySet(User user) {
        PropertySet propertySet = propertySets.get(user.getKey());
        if (propertySet == null) {
            // Property sets live only in memory here, while JIRA keeps user properties in its
            // database.
            MemoryPropertySet memory = new MemoryPropertySet();
            memory.init(null, null);
            propertySet = memory;
            propertySets.put(user.getKey(), propertySet);
        }
        return propertySet;
    }
}
