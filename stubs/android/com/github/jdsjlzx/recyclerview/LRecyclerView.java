package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.github.jdsjlzx.interfaces.OnRefreshListener;

/**
 * Stands in for LRecyclerView's (com.github.jdsjlzx) LRecyclerView: a RecyclerView that, when
 * pull-to-refresh is on, calls its OnRefreshListener after a downward pull from the top (or on
 * refresh()) and shows a spinning header row until refreshComplete.
 */
public class LRecyclerView extends RecyclerView {
    private final FrameLayout refreshHeader;
    private final ProgressBar spinner;
    private LRecyclerViewAdapter wrapAdapter;
    private OnRefreshListener refreshListener;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing;
    private float downY;
    private boolean downAtTop;

    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeader = new FrameLayout(context);
        refreshHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        refreshHeader.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setAdapter(Adapter adapter) {
        wrapAdapter = adapter instanceof LRecyclerViewAdapter ? (LRecyclerViewAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /** This stand-in draws one kind of spinner whatever the style. */
    public void setRefreshProgressStyle(int style) {
    }

    /** Colours of the refresh header: spinner, hint text (this stand-in shows none), background. */
    public void setHeaderViewColor(int indicatorColorRes, int hintColorRes, int backgroundColorRes) {
        spinner.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), indicatorColorRes), PorterDuff.Mode.SRC_IN);
        refreshHeader.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColorRes));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void refresh() {
        if (!pullRefreshEnabled || refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        if (wrapAdapter != null) {
            wrapAdapter.setRefreshHeader(refreshHeader);
        }
        scrollToPosition(0);
        refreshListener.onRefresh();
    }

    /** Ends the refresh; pageSize matters only to the library's load-more, which is not here. */
    public void refreshComplete(int pageSize) {
        if (refreshing) {
            refreshing = false;
            if (wrapAdapter != null) {
                wrapAdapter.setRefreshHeader(null);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downAtTop = !canScrollVertically(-1);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downAtTop
                && ev.getY() - downY > 64 * getResources().getDisplayMetrics().density) {
            refresh();
        }
        return super.dispatchTouchEvent(ev);
    }
}
