package com.galdavio.ing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galdavio.ing.model.Message;
import com.galdavio.ing.view.MessageBubble;

import java.util.List;

/**
 * The messages of one conversation, oldest first, each row a MessageBubble. A row shows its time
 * above the bubble when it opens the list or follows the previous message by more than
 * SESSION_GAP.
 */
public class MessageAdapter extends BaseArrayAdapter<Message> {

    /** Five minutes, in ms. */
    static final long SESSION_GAP = 5 * 60 * 1000L;

    public MessageAdapter(Context context, List<Message> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageBubble bubble;
        if (convertView instanceof MessageBubble) {
            bubble = (MessageBubble) convertView;
        } else {
            // The bubble stacks its time row above the message.
            bubble = new MessageBubble(getContext(), null);
            bubble.setOrientation(LinearLayout.VERTICAL);
        }
        Message message = getItem(position);
        bubble.setMessage(message);
        if (position == 0 || message.createTime - getItem(position - 1).createTime > SESSION_GAP) {
            bubble.showTimeSession();
        }
        return bubble;
    }
}
