/*
 * Checks, under Robolectric, that AlertDialogFragment shows its dialog and routes button clicks.
 * setUp builds an activity, gives the fragment a counting positive listener and a null negative
 * listener, shows it, and runs the fragment transaction at once. Each test clicks one button and
 * checks the counter and whether the fragment is still attached.
 */
package com.talderex.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    private FragmentActivity mActivity;
    private AlertDialogFragment mFragment;
    private int mConfirmed;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mFragment = AlertDialogFragment.create(mActivity, "创建", "确定创建？");
        mFragment.setNegativeButton("取消", null);
        mFragment.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mConfirmed++;
            }
        });
        mFragment.show(mActivity.getSupportFragmentManager(), "create");
        // show only queues a fragment transaction, so without running it here getDialog would
        // still be null when the tests click.
        mActivity.getSupportFragmentManager().executePendingTransactions();
    }

    private void click(int which) {
        ((AlertDialog) mFragment.getDialog()).getButton(which).performClick();
        // Runs the tasks posted to the main looper, so the listener call and dismissal that a
        // click queues finish before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void positiveButtonCallsItsListener() {
        assertTrue(mFragment.getDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mConfirmed);
    }

    @Test
    public void negativeButtonWithoutListenerCloses() {
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, mConfirmed);
        // A null listener is still expected to dismiss, and dismissing must detach the fragment.
        assertFalse(mFragment.isAdded());
    }
}
