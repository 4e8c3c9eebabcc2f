/*
 * Adds a send-state field to Message; it hides Message.status instead of sharing it.
 */
package com.galdavio.ing.model;

public class PostMessage extends Message {
    public int status;
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENDED = 1;
    public static final int STATUS_FAILED = 2;
}
