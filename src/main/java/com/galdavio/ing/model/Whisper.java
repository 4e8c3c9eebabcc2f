/*
 * A chat between two users, stored as an ORMLite row and parsed from server JSON with Gson.
 * Parsing returns a fresh object and runs a Runnable that saves it, fills in its active time from
 * its messages or its creation time, and saves both users. Block flag, unread count and active
 * time are read-only columns, so the nested Manager changes them with targeted column updates and
 * reads them back through refresh; the instance setters write through to those updates. Manager
 * builds one Dao with a ten-entry object cache on first use and shares it, and its methods log and
 * swallow SQL failures.
 */
package com.galdavio.ing.model;

import android.os.Parcel;

import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.GsonHelper;
import com.galdavio.ing.utils.RequestUtils;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

@DatabaseTable(tableName = Whisper.TABLE_NAME)
public class Whisper extends AbsChat {

    public static final String TABLE_NAME = "whisper";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_OWNER_ID_1 = "owner_id_1";
    public static final String COLUMN_BLOCK = "block";
    public static final String COLUMN_UNREAD_COUNT = "unread_msg_count";
    public static final String COLUMN_ACTIVE_TIME = "active_time";
    public static final String COLUMN_OWNER_ID_2 = "owner_id_2";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_OWNER_1 = "owner_1";
    public static final String COLUMN_OWNER_2 = "owner_2";

    @Expose
    @DatabaseField(columnName = COLUMN_ID, id = true)
    int id;

    @Expose
    @SerializedName("owner_id") @DatabaseField(columnName = COLUMN_OWNER_ID_1)
    long ownerId1;

    /**
     * Marked readOnly, so createOrUpdate never writes this column; it changes only through
     * Manager.setBlock, which stores 1 for blocked and 0 otherwise.
     */
    @DatabaseField(columnName = COLUMN_BLOCK, defaultValue = "0", readOnly = true)
    private int block;

    /**
     * Also read-only for ORMLite writes; the instance setter copies the value into the row through
     * Manager.setUnreadCount.
     */
    @DatabaseField(columnName = COLUMN_UNREAD_COUNT, defaultValue = "0", readOnly = true)
    private int unreadMsgCount;

    /**
     * Read-only column as well, so the value reaches the database only through setActiveTime,
     * which only moves it forward.
     */
    @DatabaseField(columnName = COLUMN_ACTIVE_TIME, readOnly = true)
    long activeTime;

    @Expose
    @SerializedName("target_user_id") @DatabaseField(columnName = COLUMN_OWNER_ID_2)
    long ownerId2;

    @Expose
    @SerializedName("create_time") @DatabaseField(columnName = COLUMN_CREATE_TIME)
    long createTime;

    @Expose
    @SerializedName("owner") @DatabaseField(columnName = COLUMN_OWNER_1, dataType = DataType.SERIALIZABLE)
    User owner1;

    @Expose
    @SerializedName("target_user") @DatabaseField(columnName = COLUMN_OWNER_2, dataType = DataType.SERIALIZABLE)
    User owner2;

    /**
     * Parses into a new instance: parseJson does not fill the receiver's fields, so the throwaway
     * Whisper here only supplies the method.
     */
    public static Whisper of(String json) {
        Whisper whisper = new Whisper();
        return (Whisper) whisper.parseJson(json);
    }

    public int getId() {
        return id;
    }

    /**
     * Updates the field and the stored row together; the row update matches on id, so it changes
     * nothing if this chat has not been saved yet.
     */
    public void setUnreadMsgCount(int count) {
        this.unreadMsgCount = count;
        Manager.setUnreadCount(id, unreadMsgCount);
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    @Override
    public void calcUnreadMsgCount() {
        // Counts this chat's unread whisper-type messages and narrows the long result to int, then
        // stores it through the setter so the row matches.
        unreadMsgCount = (int) Message.Manager.getUnreadCount(id, Message.TYPE_WHISPER);
        setUnreadMsgCount(unreadMsgCount);
    }

    public long getActiveTime() {
        return activeTime;
    }

    /**
     * Monotonic: with a stored value of 100, a call with 90 is ignored, while a call with 150
     * updates both the field and the row.
     */
    public void setActiveTime(long time) {
        if (time > activeTime) {
            activeTime = time;
            Manager.setActiveTime(id, time);
        }
    }

    @Override
    public void refresh() {
        Manager.refresh(this);
    }

    public void delete() {
        Manager.deleteById(id);
    }

    @Override
    public String jsonString() {
        return GsonHelper.getDefault().toJson(this);
    }

    @Override
    public Object parseJson(final String json) {
        Whisper whisper = GsonHelper.getDefault().fromJson(new JsonReader(new StringReader(json)), Whisper.class);
        // The database work runs inside a Runnable handed to DatabaseHelper.addTask rather than
        // inline; the parsed object is returned either way.
        DatabaseHelper.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Saving first makes sure the row exists, because setActiveTime below updates by
                // id and would match no row otherwise.
                Manager.update(whisper);
                // An active time of 0 means none is known, so it falls back to the createTime of
                // the last entry in this chat's message list, or to the chat's own creation time
                // when there are no messages.
                if (whisper.getActiveTime() == 0) {
                    List<Message> messages = Message.Manager.getByChat(whisper.id, Message.TYPE_WHISPER);
                    if (messages != null && messages.size() > 0) {
                        whisper.setActiveTime(messages.get(messages.size() - 1).createTime);
                    } else {
                        whisper.setActiveTime(whisper.createTime);
                    }
                }
                // Both embedded users are saved to their own table as well.
                User.Manager.update(whisper.owner1);
                User.Manager.update(whisper.owner2);
            }
        });

        return whisper;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static Whisper getById(int id) {
        return Manager.getById(id);
    }

    /**
     * Picks whichever side is not the signed-in user: with current id 5 and ownerId1 5 this
     * returns owner2, and any other ownerId1 returns owner1.
     */
    public User getTargetUser() {
        long currentUID = ThingsApp.getApp().getCurrentUserId();
        return ownerId1 != currentUID ? owner1 : owner2;
    }

    public static Whisper getByUserId(long userId) {
        return getByUserId(userId, true);
    }

    /**
     * Returns null for the signed-in user's own id. When no stored chat exists and autoCreate is
     * set, a creation request is queued on the shared Volley queue, but this call still returns
     * null.
     */
    public static Whisper getByUserId(long userId, boolean autoCreate) {
        if (userId == ThingsApp.getApp().getCurrentUserId()) {
            return null;
        }

        Whisper whisper = Manager.getWhisperByUserId(userId);

        if (whisper == null && autoCreate) {
            OkRequest<Whisper> request = RequestUtils.createWhisper(userId, null, null);
            OkVolley.getInstance().getRequestQueue().add(request);
        }

        return whisper;
    }

    /**
     * Writes only the row; the block field on this object keeps its loaded value until isBlocked
     * refreshes it.
     */
    public void setBlock(boolean block) {
        Manager.setBlock(id, block);
    }

    public boolean isBlocked() {
        // Reloads from the row first so that a change made by setBlock is visible.
        Manager.refresh(this);
        return this.block == 1;
    }

    public static class Manager {

        /**
         * Built by getDao on first use and shared by every Manager method; it stays null if the
         * lookup throws, and clearDao resets it so the next call rebuilds it.
         */
        private static Dao<Whisper, Integer> sDao = null;
        private static final Object sLock = new Object();

        public static Dao<Whisper, Integer> getDao() {
            if (sDao == null) {
                synchronized (sLock) {
                    if (sDao == null) {
                        try {
                            sDao = DatabaseHelper.getInstance().getDao(Whisper.class);
                            // Keeps up to 10 Whisper objects cached by id, so repeated queries can
                            // hand back the same instance.
                            sDao.setObjectCache(new LruObjectCache(10));
                        } catch (Exception e) {
                            NLog.e(TAG, e);
                        }
                    }
                }
            }
            return sDao;
        }

        /**
         * Empties the object cache before dropping the Dao so that no cached instances outlive it.
         */
        public static void clearDao() {
            if (sDao != null) {
                sDao.clearObjectCache();
            }

            sDao = null;
        }

        /**
         * Inserts only when no row with this id exists; unlike update, it leaves an existing row
         * untouched.
         */
        public static void append(Whisper whisper) {
            try {
                getDao().createIfNotExists(whisper);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        /**
         * Inserts the row or overwrites its writable columns; read-only ones such as block and
         * unread count keep their stored values.
         */
        public static void update(Whisper whisper) {
            try {
                getDao().createOrUpdate(whisper);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        public static void clear() {
            try {
                getDao().deleteBuilder().delete();
                // The bulk delete goes around the object cache, so the cache is cleared as well,
                // or queryForId could still return deleted chats.
                getDao().clearObjectCache();
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
        }

        public static void refresh(Whisper whisper) {
            try {
                getDao().refresh(whisper);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        /**
         * Returns null both when no row has this id and when the query fails.
         */
        public static Whisper getById(int id) {
            try {
                return getDao().queryForId(id);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }

            return null;
        }

        public static void deleteById(int id) {
            try {
                getDao().deleteById(id);
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        /**
         * A targeted column update is needed because active time is read-only for normal saves; it
         * matches no row if the chat was never stored.
         */
        public static void setActiveTime(int whisperId, long time) {
            try {
                UpdateBuilder<Whisper, Integer> updateBuilder = getDao().updateBuilder();
                updateBuilder.updateColumnValue(COLUMN_ACTIVE_TIME, time);
                updateBuilder.where().eq(COLUMN_ID, whisperId);
                updateBuilder.update();
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        public static void setUnreadCount(int whisperId, int count) {
            try {
                UpdateBuilder<Whisper, Integer> updateBuilder = getDao().updateBuilder();
                updateBuilder.updateColumnValue(COLUMN_UNREAD_COUNT, count);
                updateBuilder.where().eq(COLUMN_ID, whisperId);
                updateBuilder.update();
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        public static void setBlock(int chatId, boolean block) {
            try {
                UpdateBuilder<Whisper, Integer> updateBuilder = getDao().updateBuilder();
                updateBuilder.updateColumnValue(COLUMN_BLOCK, block ? 1 : 0);
                updateBuilder.where().eq(COLUMN_ID, chatId);
                updateBuilder.update();
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }
        }

        /**
         * At most 50 chats involving the current user as either owner, most recently active first,
         * each reloaded from its row: saving a server copy over a cached one resets its local fields.
         */
        public static List<Whisper> getMyWhisper() {
            try {
                long currUserId = ThingsApp.getApp().getCurrentUserId();
                List<Whisper> whispers = getDao().queryBuilder()
                        .orderBy(COLUMN_ACTIVE_TIME, false)
                        .limit(50L)
                        .where()
                        .eq(COLUMN_OWNER_ID_1, currUserId)
                        .or()
                        .eq(COLUMN_OWNER_ID_2, currUserId)
                        .query();
                for (Whisper whisper : whispers) {
                    refresh(whisper);
                }
                return whispers;
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }

            return new ArrayList<Whisper>();
        }

        public static Whisper getWhisperByUserId(long userId) {
            try {
                long currUserId = ThingsApp.getApp().getCurrentUserId();

                // Ascending creation time, so when several rows match the pair, the earliest
                // created one is returned.
                Where<Whisper, Integer> where = getDao().queryBuilder().orderBy(COLUMN_CREATE_TIME, true).where();
                // Matches the pair whichever of the two users is stored as owner 1.
                List<Whisper> whispers = where.or(
                        where.eq(COLUMN_OWNER_ID_1, userId).and().eq(COLUMN_OWNER_ID_2, currUserId),
                        where.eq(COLUMN_OWNER_ID_1, currUserId).and().eq(COLUMN_OWNER_ID_2, userId)
                ).query();

                if (whispers != null && whispers.size() > 0) {
                    return whispers.get(0);
                }
            } catch (SQLException e) {
                NLog.e(TAG, e);
            }

            return null;
        }
    }
}
