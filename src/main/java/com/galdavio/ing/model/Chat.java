/*
 * Chat is both the Gson model of a server group chat and an ORMLite row. Server fields arrive
 * through parseJson, which stores the row at once and fills local state later. The local columns
 * are read-only to the DAO: they change only through single-column updates in Manager.setColumn
 * and are read back raw with loadLocal. The getters for joined, mute and unread reload those
 * columns first, so callers see the stored value even through a cached instance.
 */
package com.galdavio.ing.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.GsonHelper;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

/**
 * A group chat on a thing. Its first message is the topic that started it.
 */
@DatabaseTable(tableName = Chat.TABLE_NAME)
public class Chat extends AbsChat {

    public static final String TABLE_NAME = "chat";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_THING_ID = "thing_id";
    public static final String COLUMN_OWNER = "owner";
    public static final String COLUMN_MEMBERS = "members";
    public static final String COLUMN_MEMBER_COUNT = "member_count";
    public static final String COLUMN_MESSAGE_COUNT = "message_count";
    public static final String COLUMN_LIKE_COUNT = "like_count";
    public static final String COLUMN_FIRST_MESSAGE = "first_message";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_IS_DISBANDED = "is_disbanded";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_IS_LIKED = "is_liked";
    public static final String COLUMN_JOINED = "joined";
    public static final String COLUMN_MUTE = "mute";
    public static final String COLUMN_UNREAD = "unread";
    public static final String COLUMN_UNREAD_COUNT = "unread_msg_count";
    public static final String COLUMN_ACTIVE_TIME = "active_time";

    /**
     * Server id and primary key; setColumn and loadLocal find rows by it.
     */
    @Expose
    @DatabaseField(columnName = COLUMN_ID, id = true)
    public int id;

    @Expose
    @SerializedName("thing_id") @DatabaseField(columnName = COLUMN_THING_ID)
    public int thingId;

    /**
     * Kept by Java serialization in a single column, so User must be Serializable; members is kept
     * the same way.
     */
    @Expose
    @DatabaseField(columnName = COLUMN_OWNER, dataType = DataType.SERIALIZABLE)
    public User owner;

    @Expose
    @DatabaseField(columnName = COLUMN_MEMBERS, dataType = DataType.SERIALIZABLE)
    public User[] members;

    @Expose
    @SerializedName("member_count") @DatabaseField(columnName = COLUMN_MEMBER_COUNT)
    public int memberCount;

    @Expose
    @SerializedName("message_count") @DatabaseField(columnName = COLUMN_MESSAGE_COUNT, defaultValue = "0")
    public int messageCount;

    @Expose
    @SerializedName("like_count") @DatabaseField(columnName = COLUMN_LIKE_COUNT, defaultValue = "0")
    public int likeCount;

    /**
     * Stored as its JSON text, since Message is not Serializable.
     */
    @Expose
    @SerializedName("first_message") @DatabaseField(columnName = COLUMN_FIRST_MESSAGE, persisterClass = MessagePersister.class)
    public Message firstMessage;

    @Expose
    @SerializedName("create_time") @DatabaseField(columnName = COLUMN_CREATE_TIME)
    public long createTime;

    /**
     * A disbanded chat's card is not opened from the thing screen.
     */
    @Expose
    @SerializedName("is_disbanded") @DatabaseField(columnName = COLUMN_IS_DISBANDED)
    public boolean isDisbanded;

    @Expose
    @DatabaseField(columnName = COLUMN_STATUS, defaultValue = "0")
    public int status;

    /**
     * Sent by the server, and also set locally by setLike after a like or an unlike.
     */
    @Expose
    @SerializedName("is_liked") @DatabaseField(columnName = COLUMN_IS_LIKED)
    boolean isLiked;

    /**
     * The local columns are readOnly, so saving a server copy never resets them; only Manager's
     * update builders write them, each stored as 1 or 0 where it is a flag.
     */
    @DatabaseField(columnName = COLUMN_JOINED, defaultValue = "0", readOnly = true)
    private int joined;

    /**
     * Stored as 1 or 0; isMute reloads it before answering.
     */
    @DatabaseField(columnName = COLUMN_MUTE, defaultValue = "0", readOnly = true)
    private int mute;

    /** Something new (a message or a like) came in since the chat was last opened. */
    @DatabaseField(columnName = COLUMN_UNREAD, defaultValue = "0", readOnly = true)
    private int unread;

    /**
     * Unread messages plus unread likes, as last saved by calcUnreadMsgCount or setUnreadMsgCount.
     */
    @DatabaseField(columnName = COLUMN_UNREAD_COUNT, defaultValue = "0", readOnly = true)
    private int unreadMsgCount;

    /**
     * The ordering key for getMyChat and ChatComparator; 0 until parseJson's task or setActiveTime
     * fills it.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE_TIME, defaultValue = "0", readOnly = true)
    private long activeTime;

    /**
     * The parsed instance is returned, not the empty one used to call parseJson.
     */
    public static Chat of(String json) {
        Chat chat = new Chat();
        return (Chat) chat.parseJson(json);
    }

    /**
     * The stored chat, or null. Its local columns are read fresh, as the DAO's cached instance may
     * hold stale ones after a server copy was saved over it.
     */
    public static Chat getById(int id) {
        Chat chat = Manager.getById(id);
        if (chat != null) {
            Manager.loadLocal(chat);
        }
        return chat;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    @Override
    public void setUnreadMsgCount(int count) {
        unreadMsgCount = count;
        // The field and the row are both written, so this copy and later reads agree.
        Manager.setColumn(id, COLUMN_UNREAD_COUNT, count);
    }

    /**
     * Counts the unread group messages and likes of this chat and saves the sum.
     */
    @Override
    public void calcUnreadMsgCount() {
        // For example 3 unread group messages and 2 unread likes save 5.
        setUnreadMsgCount((int) (Message.Manager.getUnreadCount(id, Message.TYPE_GROUP)
                + LikeMessage.Manager.getUnreadCount(id)));
    }

    @Override
    public long getActiveTime() {
        return activeTime;
    }

    /**
     * Active time only moves forward, checked against this in-memory copy as in Whisper.
     */
    @Override
    public void setActiveTime(long time) {
        // An equal or older time is ignored, so a late event can't move the chat down the list,
        // and the row is written only on a real change.
        if (time > activeTime) {
            activeTime = time;
            Manager.setColumn(id, COLUMN_ACTIVE_TIME, time);
        }
    }

    /**
     * Reloads the server fields, then the local columns from the row itself, since the DAO's
     * object cache may hold stale local values.
     */
    @Override
    public void refresh() {
        Manager.refresh(this);
        Manager.loadLocal(this);
    }

    /** Reads the stored flag, which another copy of this chat may have set. */
    public boolean isJoined() {
        Manager.loadLocal(this);
        return joined == 1;
    }

    public void setJoined(boolean joined) {
        this.joined = joined ? 1 : 0;
        // Stored as 1 or 0, matching the eq(COLUMN_JOINED, 1) filter in getMyChat.
        Manager.setColumn(id, COLUMN_JOINED, this.joined);
    }

    public boolean isMute() {
        Manager.loadLocal(this);
        return mute == 1;
    }

    public void setMute(boolean mute) {
        this.mute = mute ? 1 : 0;
        Manager.setColumn(id, COLUMN_MUTE, this.mute);
    }

    public boolean existedUnread() {
        Manager.loadLocal(this);
        return unread == 1;
    }

    public void setUnread(boolean unread) {
        this.unread = unread ? 1 : 0;
        Manager.setColumn(id, COLUMN_UNREAD, this.unread);
    }

    public boolean isLiked() {
        // No reload here: the value is as of the last parse, refresh, loadLocal or setLike.
        return isLiked;
    }

    public void setLike(boolean like) {
        isLiked = like;
        // loadLocal later reads this column as true only when it holds 1.
        Manager.setColumn(id, COLUMN_IS_LIKED, like);
    }

    @Override
    public String jsonString() {
        return GsonHelper.getDefault().toJson(this);
    }

    /**
     * Returns the parsed chat, or null, once its row is stored; its local columns are read later as
     * a DatabaseHelper task.
     */
    @Override
    public Object parseJson(String json) {
        // Gson builds a new instance, so the object parseJson is called on is never filled.
        final Chat chat = GsonHelper.getDefault().fromJson(new JsonReader(new StringReader(json)), Chat.class);
        if (chat == null) {
            return null;
        }
        // The row is written at once: callers set local columns by id right after (setLike,
        // setJoined), and a card showing this chat refreshes from the row.
        Manager.update(chat);
        // The rest is queued on the helper's tasks, so callers get the chat before its active time
        // is fixed.
        DatabaseHelper.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Local columns are read first, so an active time already stored is kept and not
                // recomputed.
                Manager.loadLocal(chat);
                // With no active time yet, the chat counts as active from its last stored message
                // or else from its creation.
                if (chat.activeTime == 0) {
                    Message last = Message.Manager.getLastMessage(chat.id, Message.TYPE_GROUP);
                    // Goes through setActiveTime, which stores it; with no last message and a
                    // creation time of 0, 0 > 0 fails and nothing is written.
                    chat.setActiveTime(last != null ? last.createTime : chat.createTime);
                }
                if (chat.owner != null) {
                    User.Manager.update(chat.owner);
                }
            }
        });
        return chat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing parcels a chat; it travels by id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * ORMLite persister that keeps a Message as its JSON text.
     */
    public static class MessagePersister extends StringType {
        private static final MessagePersister sSingleton = new MessagePersister();

        public static MessagePersister getSingleton() {
            return sSingleton;
        }

        private MessagePersister() {
            // A LONG_STRING column, claimed for fields of type Message.
            super(SqlType.LONG_STRING, new Class<?>[] { Message.class });
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
            return ((Message) javaObject).jsonString();
        }

        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
            // Reverses javaToSqlArg by parsing the JSON text back with the same Gson setup.
            return GsonHelper.getDefault().fromJson((String) sqlArg, Message.class);
        }
    }

    /**
     * Static DAO access. Every method logs SQLException and returns null, an empty list or
     * nothing, and never throws it.
     */
    public static class Manager {

        /**
         * Created lazily by getDao and null again after clearDao.
         */
        private static Dao<Chat, Integer> sDao = null;
        private static final Object sLock = new Object();

        /**
         * Columns in the order loadLocal reads them by index; a change in order here must be
         * matched there.
         */
        private static final String SQL_LOCAL = "SELECT " + COLUMN_JOINED + ", " + COLUMN_MUTE + ", "
                + COLUMN_UNREAD + ", " + COLUMN_UNREAD_COUNT + ", " + COLUMN_ACTIVE_TIME + ", "
                + COLUMN_IS_LIKED + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = ?";

        public static Dao<Chat, Integer> getDao() {
            // The outer test skips the lock once the DAO exists; the inner one keeps two threads
            // that both saw null from each creating it.
            if (sDao == null) {
                synchronized (sLock) {
                    if (sDao == null) {
                        try {
                            sDao = DatabaseHelper.getInstance().getDao(Chat.class);
                            // Up to 50 chats are kept as shared instances, which is why local
                            // columns are read raw elsewhere.
                            sDao.setObjectCache(new LruObjectCache(50));
                        } catch (Exception e) {
                            // On failure sDao stays null, and the next call tries again.
                            NLog.e(TAG, e);
                        }
                    }
                }
            }
            return sDao;
        }

        /**
         * Empties the object cache and forces a new DAO on the next getDao.
         */
        public static void clearDao() {
            // The cache is emptied before the DAO is dropped, so no instance from it outlives the
            // reset.
            if (sDao != null) {
                sDao.clearObjectCache();
            }
            sDao = null;
        }

        public static void update(Chat chat) {
            try {
                // Inserts a new id or overwrites the server columns of an existing row; the
                // read-only local columns stay as stored.
                getDao().createOrUpdate(chat);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        public static void refresh(Chat chat) {
            try {
                getDao().refresh(chat);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        public static Chat getById(int id) {
            try {
                // May return a cached instance with stale local columns; Chat.getById reloads
                // them.
                return getDao().queryForId(id);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
            return null;
        }

        /**
         * At most 50 joined chats, most recently active first, with their local columns read
         * from the rows.
         */
        public static List<Chat> getMyChat() {
            try {
                // Only rows with joined equal to 1, latest active time first, cut to 50.
                List<Chat> chats = getDao().queryBuilder()
                        .orderBy(COLUMN_ACTIVE_TIME, false)
                        .limit(50L)
                        .where()
                        .eq(COLUMN_JOINED, 1)
                        .query();
                for (Chat chat : chats) {
                    // Query results may be cached instances, so each one's local columns are read
                    // again.
                    loadLocal(chat);
                }
                return chats;
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
            return new ArrayList<Chat>();
        }

        /**
         * Copies the local columns of the stored row into chat. Queried raw, because the object
         * cache would hand back a cached instance instead of the row. No row changes nothing.
         */
        static void loadLocal(Chat chat) {
            try {
                // At most one row, since id is the primary key; the values come back as strings.
                List<String[]> rows = getDao().queryRaw(SQL_LOCAL, String.valueOf(chat.id)).getResults();
                if (!rows.isEmpty()) {
                    String[] row = rows.get(0);
                    chat.joined = parseInt(row[0]);
                    chat.mute = parseInt(row[1]);
                    chat.unread = parseInt(row[2]);
                    chat.unreadMsgCount = parseInt(row[3]);
                    // A null column reads as 0, here and in parseInt.
                    chat.activeTime = row[4] == null ? 0 : Long.parseLong(row[4]);
                    chat.isLiked = parseInt(row[5]) == 1;
                }
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        private static int parseInt(String value) {
            // For example null becomes 0 and "1" becomes 1.
            return value == null ? 0 : Integer.parseInt(value);
        }

        /**
         * Writes one column of the row with this id. An unknown id changes nothing.
         */
        static void setColumn(int chatId, String column, Object value) {
            try {
                UpdateBuilder<Chat, Integer> updateBuilder = getDao().updateBuilder();
                // Only this column is set; every other column of the row stays as it is.
                updateBuilder.updateColumnValue(column, value);
                updateBuilder.where().eq(COLUMN_ID, chatId);
                updateBuilder.update();
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }
    }
}
