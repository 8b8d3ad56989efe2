package com.iqiyi.openqiju.ui.widget.pulltorefresh;

/**
 * A view that the user pulls down to refresh its content.
 */
public interface IPullRefresh {

    void setRefreshing(boolean refreshing);

    /**
     * Only onRefresh must be implemented; the other callbacks do nothing unless overridden.
     */
    interface PullRefreshListener {
        void onRefresh(IPullRefresh refresh);

        default void onLoadMore() {
        }

        default void onRefreshComplete() {
        }

        default void onRefreshCanceled() {
        }

        default void onRefreshCancel() {
        }
    }
}
