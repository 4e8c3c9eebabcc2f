// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer (the library is not served):
// the thin progress bar shown at the top of a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.graphics.PorterDuff;
import android.widget.ProgressBar;

public class DefaultHeaderTransformer {

    private final ProgressBar mProgressBar;

    /**
     * The library creates this itself; here it only wraps the layout's progress bar.
     */
    public DefaultHeaderTransformer(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void setProgressBarColor(int color) {
        mProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
