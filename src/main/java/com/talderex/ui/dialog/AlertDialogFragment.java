/*
 * Builds an AlertDialog from the fragment's arguments. create stores the title and message in a
 * bundle, the button setters add their labels to it and keep their listeners in fields, and
 * onCreateDialog reads both back. The setters must run after create and before the dialog is
 * built. Only the labels live in the arguments; the listeners belong to this instance.
 */
package com.talderex.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert with a title, a message and up to two buttons. Each button calls its listener, then
 * closes the dialog; a null listener just closes it.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Keys into the arguments bundle. They are shared by create, the setters and onCreateDialog.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_POSITIVE = "positive";

    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mPositiveListener;

    public static AlertDialogFragment create(Context context, CharSequence title, CharSequence message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(KEY_TITLE, title);
        args.putCharSequence(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Needs an instance made by create, because it writes into the arguments bundle that
        // create sets.
        getArguments().putCharSequence(KEY_NEGATIVE, text);
        mNegativeListener = listener;
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        getArguments().putCharSequence(KEY_POSITIVE, text);
        mPositiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(KEY_TITLE))
                .setMessage(args.getCharSequence(KEY_MESSAGE));
        // A button is added only if its setter ran; the builder closes the dialog after calling
        // the listener.
        if (args.containsKey(KEY_NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(KEY_NEGATIVE), mNegativeListener);
        }
        if (args.containsKey(KEY_POSITIVE)) {
            builder.setPositiveButton(args.getCharSequence(KEY_POSITIVE), mPositiveListener);
        }
        return builder.create();
    }
}
