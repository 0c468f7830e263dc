// Stand-in for the issue tracker host: which page of search results to return.
package com.atlassian.jira.web.bean;

/**
 * Results from start, at most max of them; a max of 0 or less means all.
 */
public class PagerFilter {

    private final int start;
    private final int max;

    public PagerFilter(int max) {
        this(0, max);
    }

    private PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(-1);
    }

    /**
     * The page of max results that holds the result at index.
     */
    public static PagerFilter newPageAlignedFilter(int index, int max) {
        return new PagerFilter(max > 0 ? index - index % max : 0, max);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
