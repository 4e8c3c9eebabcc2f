/*
 * Limits completion to the word after an @. atStart finds that @ by walking back from the cursor,
 * and filtering, conversion and replacement all work on the span from it to the cursor.
 * convertSelectionToString records each picked user's name and id in mAtMap, which is kept until
 * clearAtMap and read by getReplacedText.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.galdavio.ing.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * A text field that completes @ mentions: the word after an @ at the cursor filters the users,
 * and a picked user becomes "@name ". getReplacedText gives the text with each picked "@name" as
 * "@id", trimmed.
 */
public class AutoCompleteViewExtend extends AutoCompleteTextView {

    private final Map<String, String> mAtMap = new HashMap<String, String>();

    private boolean mDropDownOffset = false;

    public AutoCompleteViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When enabled, the drop-down opens under the cursor's line and at its column.
     */
    public void setEnableDropDownOffset(boolean enable) {
        mDropDownOffset = enable;
    }

    public void clearAtMap() {
        mAtMap.clear();
    }

    public String getReplacedText() {
        String text = getText().toString();
        // Every occurrence of each key is replaced, including one typed by hand. For example, "hi
        // @ann " with "@ann" mapped to "@7" gives "hi @7". The order of replacement follows the
        // HashMap's iteration.
        for (Map.Entry<String, String> entry : mAtMap.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text.trim();
    }

    /**
     * The index of the @ that starts the word ending at the cursor, -1 when there is none.
     */
    private int atStart() {
        int end = getSelectionEnd();
        CharSequence text = getText();
        // Walks back from the character before the cursor, and whitespace ends the word. "a @bo"
        // with the cursor at 5 checks o, then b, and returns 2 for the @. "@a b" with the cursor
        // at 4 meets the space at 2 and returns -1.
        for (int i = end - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == '@') {
                return i;
            }
            if (Character.isWhitespace(c)) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public boolean enoughToFilter() {
        // A bare "@" with nothing after it already counts, so the list can open as soon as @ is
        // typed.
        return atStart() >= 0;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        int start = atStart();
        if (start >= 0) {
            // Only the text between the @ and the cursor reaches the adapter's filter, so "hi @jo"
            // filters by "jo".
            super.performFiltering(text.subSequence(start + 1, getSelectionEnd()), keyCode);
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof User) {
            User user = (User) selectedItem;
            // The pair is recorded when the framework converts the picked item; items that aren't
            // users take the default conversion.
            mAtMap.put("@" + user.name, "@" + user.id);
            return user.name;
        }
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        int start = atStart();
        // If the cursor has left the @ word, nothing is replaced.
        if (start < 0) {
            return;
        }
        Editable editable = getText();
        // The @ is kept and the span after it is overwritten with the name plus a space. For
        // example, "hi @jo" with "john" picked becomes "hi @john ", and the cursor ends up past
        // the @ word.
        editable.replace(start + 1, getSelectionEnd(), text + " ");
    }

    @Override
    public void showDropDown() {
        Layout layout = getLayout();
        if (mDropDownOffset && layout != null) {
            // Clamped to 0 because a missing selection reports a negative end.
            int offset = Math.max(getSelectionEnd(), 0);
            int line = layout.getLineForOffset(offset);
            // The drop-down sits below the view by default, so the offset is measured up from the
            // view's bottom edge. With a line bottom of 60, top padding 10, no scroll and a height
            // of 200, the offset is 60 + 10 - 0 - 200 = -130, just under the cursor's line.
            setDropDownVerticalOffset(layout.getLineBottom(line) + getTotalPaddingTop()
                    - getScrollY() - getHeight());
            // The cursor's x in the layout plus the left padding lines the drop-down up with the
            // cursor's column.
            setDropDownHorizontalOffset((int) layout.getPrimaryHorizontal(offset)
                    + getTotalPaddingLeft());
        }
        super.showDropDown();
    }
}
