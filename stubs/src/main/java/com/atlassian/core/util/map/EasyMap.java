// Stand-in for the issue tracker host: map helpers.
package com.atlassian.core.util.map;

import com.google.common.collect.Maps;

import java.util.Map;

public class EasyMap {

    /**
     * A mutable map of alternating keys and values.
     */
    public static Map build(Object... keyValuePairs) {
        Map map = Maps.newHashMap();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return map;
    }
}
