// Stand-in for the issue tracker host: the static component registry that the stand-in container fills.
package com.atlassian.jira;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The host's static look-up of components by type.
 */
public class ComponentAccessor {

    private static final Map<Class<?>, Object> components = Maps.newLinkedHashMap();

    /**
     * The instance registered under exactly this class, else the first registered instance
     * assignable to it; null when none.
     */
    public static synchronized <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            for (Object candidate : components.values()) {
                if (type.isInstance(candidate)) {
                    component = candidate;
                    break;
                }
            }
        }
        return type.cast(component);
    }

    public static synchronized void register(Class<?> type, Object instance) {
        components.put(type, instance);
    }

    public static synchronized void clear() {
        components.clear();
    }
}
