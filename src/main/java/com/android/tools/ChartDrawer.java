/*
 * Callbacks from the page view to its host, one per page change and one when paging settles.
 */
package com.android.tools;

/**
 * Page events of the page view (also called ScrollController): the host prefetches content when
 * the page nears either end of the loaded segments.
 */
public interface ChartDrawer {

    /** (cur, pre, start, end): pre > end means the reader moved forward. */
    void onPageChanged(int cur, int pre, int start, int end);

    void onPageSettled();
}
