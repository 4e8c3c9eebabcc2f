/*
 * Event that carries one Message to bus subscribers, read back through getMessage.
 */
package com.galdavio.ing.event;

import com.galdavio.ing.model.Message;

public class NewMessageEvent {
    Message mMessage;

    public NewMessageEvent(Message message) {
        this.mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }

}
