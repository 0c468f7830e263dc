// Stand-in for the issue tracker host: list helpers.
package com.atlassian.core.util.collection;

import com.google.common.collect.Lists;

import java.util.List;

public class EasyList {

    public static List build(Object o1) {
        return Lists.newArrayList(o1);
    }
}
