/*
 * Checks, under Robolectric, when EndlessListView asks its OnFooterRefreshListener for the next
 * page. A 100-row list is measured into a 480 by 400 pixel box and moved to its last row, and the
 * number of onFooterRefresh calls is compared for each RefreshMode. The listener answers
 * onFooterIdle with showFooterEmpty. The AUTO test also calls showFooterEmpty itself to end a
 * pending page and allow the next request.
 */
package com.talderex.ui.view.endless;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndlessListViewTest {

    private EndlessListView mList;
    private int mRefreshes;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new EndlessListView(activity, null);
        String[] rows = new String[100];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "row " + i;
        }
        mList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        mList.setOnFooterRefreshListener(new EndlessListView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(EndlessListView listView) {
                mRefreshes++;
            }

            @Override
            public void onFooterIdle(EndlessListView listView) {
                listView.showFooterEmpty();
            }
        });
    }

    /**
     * The list is attached to no window, so nothing lays it out on its own. Measuring and laying
     * it out by hand at 480 by 400 makes it build rows for its current position.
     */
    private void layOut() {
        mList.requestLayout();
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 400);
    }

    private void scrollToEnd() {
        // Selects the last position getCount reports, then lays out so that position becomes
        // visible.
        mList.setSelection(mList.getCount() - 1);
        layOut();
    }

    @Test
    public void autoAsksForNextPageOnceUntilFooterIsEmptied() {
        mList.setRefreshMode(EndlessListView.RefreshMode.AUTO);
        layOut();
        // Laying out the first rows alone must not ask for a page.
        assertEquals(0, mRefreshes);

        scrollToEnd();
        assertEquals(1, mRefreshes);
        // Reaching the end again while the first page is still pending must not ask a second time.
        scrollToEnd();
        assertEquals(1, mRefreshes);

        // Emptying the footer ends the pending state, so the next arrival at the end asks once
        // more.
        mList.showFooterEmpty();
        scrollToEnd();
        assertEquals(2, mRefreshes);
    }

    @Test
    public void noneNeverAsks() {
        mList.setRefreshMode(EndlessListView.RefreshMode.NONE);
        scrollToEnd();
        mList.showFooterEmpty();
        scrollToEnd();
        // In NONE mode, neither arrival at the end, before or after the footer is emptied, may ask
        // for a page.
        assertEquals(0, mRefreshes);
    }
}
