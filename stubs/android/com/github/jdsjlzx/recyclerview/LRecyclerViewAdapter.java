/*
 * Shifts the wrapped adapter's positions by headerCount, which is 0, 1 or 2: the refresh header
 * takes row 0 when set, and the header view takes the row after it. Each header row is a
 * FrameLayout into which onBindViewHolder moves the view, after taking it out of any earlier
 * parent.
 */
package com.github.jdsjlzx.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stands in for LRecyclerView's (com.github.jdsjlzx) LRecyclerViewAdapter: wraps a list adapter
 * and puts the refresh header (while refreshing) and one header view above its rows. Changes the
 * wrapped adapter reports are passed on, shifted by the headers. There is no load-more footer.
 */
public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_REFRESH_HEADER = -1001;
    private static final int TYPE_HEADER = -1002;

    private final RecyclerView.Adapter innerAdapter;
    private View refreshHeader;
    private View headerView;

    public LRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        innerAdapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public View getHeaderView() {
        return headerView;
    }

    public void addHeaderView(View view) {
        // Replaces the single header view, whereas the library's adapter keeps a list and adds
        // each view to it.
        headerView = view;
        notifyDataSetChanged();
    }

    public void removeHeaderView() {
        headerView = null;
        notifyDataSetChanged();
    }

    public View getFooterView() {
        return null;
    }

    public void removeFooterView() {
    }

    void setRefreshHeader(View view) {
        refreshHeader = view;
        notifyDataSetChanged();
    }

    private int headerCount() {
        return (refreshHeader != null ? 1 : 0) + (headerView != null ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return headerCount() + innerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (refreshHeader != null && position == 0) {
            return TYPE_REFRESH_HEADER;
        }
        if (headerView != null && position == headerCount() - 1) {
            return TYPE_HEADER;
        }
        return innerAdapter.getItemViewType(position - headerCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_REFRESH_HEADER || viewType == TYPE_HEADER) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(frame) {
            };
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_REFRESH_HEADER || type == TYPE_HEADER) {
            View view = type == TYPE_HEADER ? headerView : refreshHeader;
            FrameLayout frame = (FrameLayout) holder.itemView;
            if (view.getParent() != frame) {
                frame.removeAllViews();
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                frame.addView(view);
            }
            return;
        }
        innerAdapter.onBindViewHolder(holder, position - headerCount());
    }
}
