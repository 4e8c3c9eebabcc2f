/*
 * The shared contract for the chat list's entries: identity, unread count, active time and reload,
 * plus a comparator that orders the two kinds of chat together.
 */
package com.galdavio.ing.model;

import android.os.Parcelable;

import java.util.Comparator;

/**
 * Base of the two kinds of chat in the chat list: group chats (Chat) and whispers (Whisper).
 */
public abstract class AbsChat implements JData, Parcelable {
    public static final String TAG = AbsChat.class.getSimpleName();

    public abstract int getId();

    public abstract int getUnreadMsgCount();

    public abstract void setUnreadMsgCount(int count);

    /**
     * Recounts the unread messages from the stored ones and saves the count.
     */
    public abstract void calcUnreadMsgCount();

    public abstract long getActiveTime();

    public abstract void setActiveTime(long time);

    /**
     * Reloads this chat from its stored row.
     */
    public abstract void refresh();

    /**
     * Most recently active first. Equal times fall back to the kind and the id, so a TreeSet keeps
     * every distinct chat.
     */
    public static class ChatComparator implements Comparator<AbsChat> {
        @Override
        public int compare(AbsChat lhs, AbsChat rhs) {
            long l = lhs.getActiveTime();
            long r = rhs.getActiveTime();
            if (l != r) {
                // The larger time comes first: a chat active at 200 sorts before one at 100.
                return l > r ? -1 : 1;
            }
            // Ties split by class name, then by id; only the same class and the same id compare as
            // 0.
            int c = lhs.getClass().getName().compareTo(rhs.getClass().getName());
            return c != 0 ? c : lhs.getId() - rhs.getId();
        }
    }
}
