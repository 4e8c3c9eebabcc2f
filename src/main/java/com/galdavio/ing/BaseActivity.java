package com.galdavio.ing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.utils.Utils;

/**
 * Base of every screen. A screen that needs login sends an anonymous user to the login screen and
 * closes.
 */
public class BaseActivity extends ActionBarActivity {

    protected Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (needLogin() && !openToAnonymous()) {
            login();
            finish();
        }
    }

    /**
     * True while the user still has to log in for this screen. Screens that work without login
     * return false.
     */
    public boolean needLogin() {
        return ThingsApp.getApp().getAuthenticator() == null;
    }

    /**
     * A screen that shows an anonymous user what needs no login, though needLogin stays true.
     */
    protected boolean openToAnonymous() {
        return false;
    }

    /**
     * Opens the login screen above this one.
     */
    public void login() {
        startActivity(new Intent(this, AccountActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow that screens turn on with setDisplayHomeAsUpEnabled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showIme(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideIme(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("deprecation")
    public void showProgressIndicator() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @SuppressWarnings("deprecation")
    public void hideProgressIndicator() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    public void showProgressDialog() {
        getProgressDialog(getString(R.string.dialog_progress_message)).show();
    }

    public void dismissProgressDialog() {
        clearDialog();
    }

    /**
     * Replaces any dialog this screen shows with a progress dialog; the caller shows it.
     */
    public ProgressDialog getProgressDialog(String message) {
        clearDialog();
        ProgressDialog dialog = new ProgressDialog(this);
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
}
