/*
 * Event reporting whether a message send, keyed by sendingId and type, succeeded, addressed either
 * to a chat or to a user.
 */
package com.galdavio.ing.event;

public class MessageSendEvent {
    public long sendingId;
    public long userId;
    public boolean success = true;
    public int type;
    public int chatId;

    /**
     * An int first argument selects this constructor and leaves userId at 0; a long selects the
     * next one and leaves chatId at 0.
     */
    public MessageSendEvent(int chatId, long sendingId, int type, boolean success) {
        this.chatId = chatId;
        this.type = type;
        this.sendingId = sendingId;
        this.success = success;
    }

    public MessageSendEvent(long userId, long sendingId, int type, boolean success) {
        this.userId = userId;
        this.type = type;
        this.sendingId = sendingId;
        this.success = success;
    }
}
