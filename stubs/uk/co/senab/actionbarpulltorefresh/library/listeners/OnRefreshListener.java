// Stand-in for ActionBar-PullToRefresh's OnRefreshListener (the library is not served).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
