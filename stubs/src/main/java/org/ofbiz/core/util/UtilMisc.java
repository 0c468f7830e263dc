// Stand-in for the issue tracker host: list helpers of the entity layer.
package org.ofbiz.core.util;

import com.google.common.collect.Lists;

import java.util.List;

public class UtilMisc {

    /**
     * A mutable list of the arguments in order.
     */
    public static List toList(Object... items) {
        return Lists.newArrayList(items);
    }
}
