// Stand-in for the issue tracker host: a cursor over entity rows.
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.GenericValue;

import java.util.Iterator;
import java.util.List;

public class OfBizListIterator {

    private Iterator<GenericValue> rows;

    public OfBizListIterator(List<GenericValue> rows) {
        this.rows = rows.iterator();
    }

    /**
     * The next row; null when the cursor is exhausted or closed.
     */
    public GenericValue next() {
        return rows != null && rows.hasNext() ? rows.next() : null;
    }

    public void close() {
        rows = null;
    }
}
