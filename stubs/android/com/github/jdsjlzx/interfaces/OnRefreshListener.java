package com.github.jdsjlzx.interfaces;

/**
 * Stands in for LRecyclerView's (com.github.jdsjlzx) pull-to-refresh callback.
 */
public interface OnRefreshListener {
    void onRefresh();
}
