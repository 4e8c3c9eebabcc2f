/*
 * Watches its own scroll position and moves the footer between three states: hidden, progress and
 * text. Each onScroll decides whether the last row is visible. In AUTO it sets mRefreshing and
 * calls onFooterRefresh, and the caller must call showFooterEmpty before another refresh can
 * start. In NONE, mIdle limits onFooterIdle to one call per arrival at the end.
 */
package com.talderex.ui.view.endless;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talderex.ui.R;

/**
 * A ListView with a footer (endless_footer) that asks for the next page when the list is
 * scrolled to its end. In AUTO the footer shows the loading row and onFooterRefresh is called
 * once, until showFooterEmpty; in NONE the footer shows "load more" and onFooterIdle is called
 * once each time the end is reached.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    public enum RefreshMode {
        AUTO, NONE
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(EndlessListView listView);

        void onFooterIdle(EndlessListView listView);
    }

    /**
     * Both views are looked up in the footer layout, which must hold endless_text and
     * endless_progress.
     */
    private final View mFooterText;
    private final View mFooterProgress;
    private RefreshMode mRefreshMode = RefreshMode.AUTO;
    private OnFooterRefreshListener mListener;
    /**
     * True from onFooterRefresh until showFooterEmpty; while it is set, neither mode reacts to the
     * end.
     */
    private boolean mRefreshing;
    /**
     * Set once the NONE footer has been shown at the end. It is cleared when the end scrolls away
     * or the mode changes.
     */
    private boolean mIdle;

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View footer = LayoutInflater.from(context).inflate(R.layout.endless_footer, this, false);
        mFooterText = footer.findViewById(R.id.endless_text);
        mFooterProgress = footer.findViewById(R.id.endless_progress);
        // Null data and false keep the footer from being selected or clicked as a row.
        addFooterView(footer, null, false);
        showFooterEmpty();
        // The list listens to its own scrolling.
        super.setOnScrollListener(this);
    }

    public void setRefreshMode(RefreshMode mode) {
        mRefreshMode = mode;
        // Clearing mIdle lets NONE show its footer again even if the list is already at its end.
        mIdle = false;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Ends a refresh: the footer shows nothing, and reaching the end asks for a page again.
     */
    public void showFooterEmpty() {
        mRefreshing = false;
        mFooterText.setVisibility(View.GONE);
        mFooterProgress.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The end counts only when there are rows besides the headers and footers.
        boolean atEnd = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
        if (!atEnd) {
            mIdle = false;
        } else if (mRefreshMode == RefreshMode.AUTO) {
            // Without a listener nothing happens, so the footer stays hidden and mRefreshing stays
            // false.
            if (!mRefreshing && mListener != null) {
                mRefreshing = true;
                mFooterText.setVisibility(View.GONE);
                mFooterProgress.setVisibility(View.VISIBLE);
                mListener.onFooterRefresh(this);
            }
        } else if (!mIdle && !mRefreshing) {
            mIdle = true;
            mFooterText.setVisibility(View.VISIBLE);
            mFooterProgress.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onFooterIdle(this);
            }
        }
    }
}
