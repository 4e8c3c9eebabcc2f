package com.galdavio.ing;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.task.UITask;

import java.util.concurrent.Executor;

/**
 * Base of the app's fragments. As a touch listener of its lists and containers it hides the soft
 * keyboard once the user taps or scrolls there.
 */
public class BaseFragment extends Fragment implements View.OnTouchListener {

    protected Dialog mDialog;

    protected GestureDetector mGestureDetector;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                hideIme();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                hideIme();
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private void hideIme() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideIme(getActivity().getCurrentFocus());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearDialog();
    }

    public ProgressDialog getProgressDialog(String message) {
        clearDialog();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        mDialog = dialog;
        return dialog;
    }

    public void clearDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    public void login() {
        login(false);
    }

    /**
     * Opens the login screen; with clearTask it replaces every screen of the task, as after a
     * logout.
     */
    public void login(boolean clearTask) {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    /**
     * Runs the task's doInBackground on the database's queue, behind the stores queued before it
     * (Message.of, Chat.of), and its postExecute on the main thread.
     */
    public void addTask(UITask<?> task) {
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                DatabaseHelper.getInstance().addTask(command);
            }
        });
    }
}
