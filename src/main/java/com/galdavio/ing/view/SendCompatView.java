/*
 * Message composer with a text row and a voice-record row. Typing enables the send button only
 * while the input is non-empty; the button or the IME send action calls send, which passes the
 * text to the SendListener and clears the input. The mode indicators switch the two rows with 300
 * ms animations, and pressing and releasing the recorder calls startRecord and stopRecord. Image
 * clicks and focus changes are forwarded to listeners set by the caller.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.ViewUtils;

public class SendCompatView extends LinearLayout{

    @InjectView(R.id.content)
    EditText mContextView;

    @InjectView(R.id.image)
    ImageView mImageView;

    @InjectView(R.id.send)
    TextView mSendView;

    @InjectView(R.id.voice_mode_indicator)
    ImageView mVoiceMode;

    boolean enableSendView = false;

    boolean enableVoiceView = false;

    SendListener mSendCallback;

    View.OnClickListener mImageCallback;

    @InjectView(R.id.text_layout)
    ViewGroup mTextLayout;

    @InjectView(R.id.voice_record_layout)
    ViewGroup mVoiceLayout;

    @InjectView(R.id.text_mode_indicator)
    View mTextMode;

    @InjectView(R.id.voice_record)
    View mVoiceRecorder;

    public SendCompatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_send_compat, this);

        Views.inject(this);

        // Only a resource reference in android:hint is applied, such as a string resource; a
        // literal string yields the default 0 and is ignored. The same holds for android:text,
        // which labels the send button.
        int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", 0);
        if (resourceId > 0) {
            mContextView.setHint(getResources().getString(resourceId));
        }

        resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (resourceId > 0) {
            mSendView.setText(getResources().getString(resourceId));
        }



        mContextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables send and empty text disables it.
                if (StringUtils.isNotEmpty(s)) {
                    mSendView.setEnabled(true);
                } else {
                    mSendView.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mContextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled; other actions return false so the
                // EditText's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    send();
                    return true;
                }
                return false;
            }
        });

        // The inner listener reads mImageCallback on each click, so the callback can be set or
        // replaced after construction.
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageCallback != null) {
                    mImageCallback.onClick(v);
                }
            }
        });

        // Send starts disabled until the watcher sees non-empty text.
        mSendView.setEnabled(false);

        mSendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        if (enableVoiceView) {
            mVoiceMode.setVisibility(VISIBLE);
        }

        mVoiceMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to voice shows the record row and hides the text row, both animated
                // over 300 ms, then focuses the recorder; the text-mode handler below does the
                // reverse.
                ViewUtils.showView(mVoiceLayout, true, 300, null);
                ViewUtils.hideView(mTextLayout, true, 300, null);
                mVoiceRecorder.requestFocus();
            }
        });

        mTextMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideView(mVoiceLayout, true, 300, null);
                ViewUtils.showView(mTextLayout, true, 300, null);
                mContextView.requestFocus();
            }
        });

        mVoiceRecorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down starts and up stops recording; other actions such as move or cancel are
                // ignored, and returning false leaves the event to the recorder's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // start record
                    if (mSendCallback != null) {
                        mSendCallback.startRecord();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // stop record
                    if (mSendCallback != null) {
                        mSendCallback.stopRecord();
                    }
                }

                return false;
            }
        });

    }

    public void enableSendView(boolean enable) {
        enableSendView = enable;
    }

    public void setImageClickListener(View.OnClickListener callback) {
        this.mImageCallback = callback;
    }

    public void setSendListener(SendListener callback) {
        mSendCallback = callback;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        mContextView.setOnFocusChangeListener(onFocusChangeListener);
    }

    private void send() {
        final String text = mContextView.getText().toString();
        // Nothing is sent for empty text or when no listener is set, but the input is cleared in
        // every case, which in turn disables the send button through the watcher.
        if (StringUtils.isNotEmpty(text) && mSendCallback != null) {
            mSendCallback.send(text);
        }
        mContextView.setText("");
    }

    public CharSequence getText() {
        return mContextView.getText();
    }

    public void setHint(CharSequence hint) {
        mContextView.setHint(hint);
    }

    /**
     * Sets only the input's minimum line count; the maximum is left unchanged.
     */
    public void setLines(int lineCount) {
        mContextView.setMinLines(lineCount);
    }

    public interface SendListener {
        public void send(String comment);

        public void startRecord();

        public void stopRecord();
    }

    public void requestSendFocus() {
        mContextView.requestFocus();
    }
}
