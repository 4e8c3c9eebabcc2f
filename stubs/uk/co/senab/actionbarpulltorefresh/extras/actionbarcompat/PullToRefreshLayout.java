// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (the library is not served): pulling
// down a pullable child that is at its top, past the scroll distance, starts the refresh.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Follows a downward drag that starts on a pullable child scrolled to its top, fills a progress
 * bar drawn over this layout's own content, and starts the refresh once the pull reaches the
 * scroll distance; the library instead shows its header view over the activity's action bar.
 */
public class PullToRefreshLayout extends FrameLayout {

    private final ProgressBar mHeader;
    private final DefaultHeaderTransformer mHeaderTransformer;
    private final int mTouchSlop;
    private Options mOptions = new Options();
    private List<View> mPullableViews = Arrays.asList();
    private OnRefreshListener mListener;
    private View mPulledView;
    private float mDownY;
    private boolean mPulling;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mHeader.setVisibility(View.GONE);
        mHeaderTransformer = new DefaultHeaderTransformer(mHeader);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called by ActionBarPullToRefresh.SetupWizard.setup. */
    public void setup(Options options, View[] pullableViews, OnRefreshListener listener) {
        mOptions = options;
        mPullableViews = Arrays.asList(pullableViews);
        mListener = listener;
        if (mHeader.getParent() == null) {
            // Added last, so it is drawn over the content.
            addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return mHeaderTransformer;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        mHeader.setIndeterminate(false);
        mHeader.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulledView = mRefreshing ? null : pullableViewAt(event);
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulledView != null && !mPulling && event.getY() - mDownY > mTouchSlop
                        && !mPulledView.canScrollVertically(-1)) {
                    mPulling = true;
                    mHeader.setIndeterminate(false);
                    mHeader.setProgress(0);
                    mHeader.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPulling) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float distance = mOptions.refreshScrollDistance * getHeight();
                float pulled = event.getY() - mDownY;
                if (distance > 0 && pulled >= distance) {
                    startRefresh();
                } else {
                    mHeader.setProgress((int) (Math.max(pulled, 0) * mHeader.getMax() / Math.max(distance, 1)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                if (!mRefreshing) {
                    mHeader.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startRefresh() {
        mPulling = false;
        mRefreshing = true;
        mHeader.setIndeterminate(true);
        if (mListener != null) {
            mListener.onRefreshStarted(mPulledView);
        }
    }

    private View pullableViewAt(MotionEvent event) {
        int[] origin = new int[2];
        getLocationInWindow(origin);
        int x = origin[0] + (int) event.getX();
        int y = origin[1] + (int) event.getY();
        for (View view : mPullableViews) {
            view.getLocationInWindow(origin);
            if (view.isShown() && x >= origin[0] && x < origin[0] + view.getWidth()
                    && y >= origin[1] && y < origin[1] + view.getHeight()) {
                return view;
            }
        }
        return null;
    }
}
