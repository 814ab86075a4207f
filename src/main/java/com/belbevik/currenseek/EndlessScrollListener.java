package com.belbevik.currenseek;

import android.widget.AbsListView;

/**
 * Scroll listener of a paged list: when the list's last row comes into view after a page has
 * loaded, asks for the next page through onLoadMore. It waits until the list grows before asking
 * again, so an empty page ends the paging.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /**
     * Loads the given page (the first loaded page is 1); totalItemsCount is the number of rows
     * the list already has, the offset of the next page.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list that shrank was cleared or refreshed: start counting pages again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
