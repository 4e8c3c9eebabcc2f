/*
 * Action-bar search box made of a text input and a clear button, sized 320 by 48dp. Edits go
 * through a text watcher that shows the clear button only while there is text and reports each
 * change to the OnQueryTextListener, while a key listener turns search and enter into a submit.
 * The listener may be null or set at any time, and its boolean results are ignored.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.InjectView;
import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.Utils;

public class SearchView extends RelativeLayout implements CollapsibleActionView {

    @InjectView(R.id.search_input)
    EditText mSearchInput;

    @InjectView(R.id.search_clear)
    ImageView mSearchClear;

    OnQueryTextListener onQueryTextListener;

    public interface OnQueryTextListener {
        /**
         * Called when the user submits the query
         *
         * @param query the query text that is to be submitted
         */
        public boolean onQueryTextSubmit(String query);

        /**
         * Called when the query text is changed by the user.
         *
         * @param newText the new content of the query text field.
         */
        public boolean onQueryTextChange(String newText);
    }

    public SearchView(Context context) {
        super(context);

        // The layout must be inflated before Views.inject so the input and clear button can be
        // found among the children.
        LayoutInflater.from(context).inflate(R.layout.action_bar_search, this);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams
                (Utils.dip2px(context, 320), Utils.dip2px(context, 48));
        this.setLayoutParams(layoutParams);

        Views.inject(this);

        // Clearing sets empty text, which runs the text watcher: the button hides and the listener
        // gets an empty query.
        mSearchClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchInput.setText("");
            }
        });

        mSearchInput.addTextChangedListener(textWatcher);
        mSearchInput.setOnKeyListener(keyListener);
    }

    /**
     * Expanding and collapsing the action view change nothing here.
     */
    @Override
    public void onActionViewExpanded() {

    }

    @Override
    public void onActionViewCollapsed() {

    }

    public void setQueryHint(CharSequence hint) {
        mSearchInput.setHint(hint);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the clear button for any non-empty text and removes it from the layout with
            // GONE when the text is empty.
            if (StringUtils.isNotEmpty(s)) {
                mSearchClear.setVisibility(VISIBLE);
            } else {
                mSearchClear.setVisibility(GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reports the whole text after every change, including programmatic ones such as the
            // clear button's.
            if (onQueryTextListener != null) {
                onQueryTextListener.onQueryTextChange(s.toString());
            }
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Search and enter are always consumed, even with no listener, and submit once, on key
            // up; other keys return false so the EditText still handles them.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (onQueryTextListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                    onQueryTextListener.onQueryTextSubmit(mSearchInput.getText().toString());
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Replaces any earlier listener; passing null stops both change and submit callbacks.
     */
    public void setOnQueryTextListener(OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
    }
}
