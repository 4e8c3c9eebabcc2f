/*
 * Keeps things both as objects parsed from JSON or a parcel and as rows in a local ORMLite table,
 * with the nested Manager holding one lazily built, cached Dao that every static helper shares.
 * JSON goes through parseJson, which returns the object and hands DatabaseHelper a task that
 * upserts the row and then reads back the local columns (marked, read chat count, order time).
 * Those columns are readOnly to ORMLite, so upserts leave them alone; they are written by
 * Manager's targeted UPDATE statements behind setMarked, setReadCount, setOrderTime and clearMark.
 * getById reads the table and, on a miss, also queues a network request for that id.
 */
package com.galdavio.ing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.GsonHelper;
import com.galdavio.ing.utils.RequestUtils;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

@DatabaseTable(tableName = Thing.TABLE_NAME)
public class Thing implements Parcelable, JData {
    public static final String TAG = Thing.class.getSimpleName();

    /**
     * Table and column names used both by the field annotations and by Manager's hand-built
     * queries, so renaming one here changes both.
     */
    public static final String TABLE_NAME       = "things";
    public static final String COLUMN_THING_ID  = "id";
    public static final String COLUMN_THING_TITLE = "title";
    public static final String COLUMN_MARKER_COUNT = "marker_count";
    public static final String COLUMN_CHAT_COUNT  = "chat_count";
    public static final String COLUMN_STATUS      = "status";
    public static final String COLUMN_IS_DELETED  = "is_deleted";
    public static final String COLUMN_IS_MARKED   = "marked";
    public static final String COLUMN_READ_CHAT_COUNT = "read_chat_count";
    public static final String COLUMN_ORDER_TIME  = "order_time";

    /** 事物 ID */
    @DatabaseField( columnName = COLUMN_THING_ID, id = true )
    @Expose
    public int id;

    /** 事物 名字 */
    @DatabaseField( columnName = COLUMN_THING_TITLE )
    @Expose
    public String title;

    /** 当前正在聊天的话题 */
    @Expose
    @SerializedName("active_group_chat")
    public Chat activeGroupChat;

    /** 标记的人数 */
    @DatabaseField( columnName = COLUMN_MARKER_COUNT )
    @Expose
    @SerializedName("interest_user_count")
    public int markerCount;

    /** 聊天次数 */
    @DatabaseField( columnName = COLUMN_CHAT_COUNT )
    @Expose
    @SerializedName("group_chat_count")
    public int chatCount;

    /** 创建时间 */
    @Expose
    @SerializedName("create_time")
    public long createTime;

    /** 活动时间 */
    @Expose
    @SerializedName("action_time")
    public long actionTime;

    /** 状态 */
    @DatabaseField( columnName = COLUMN_STATUS )
    @Expose
    @SerializedName("status")
    public int status;

    /** 是否删除 */
    @DatabaseField( columnName = COLUMN_IS_DELETED )
    @Expose
    @SerializedName("is_deleted")
    public boolean isDelete;


    /** 是否标记 */
    @DatabaseField( columnName = COLUMN_IS_MARKED, defaultValue = "0", readOnly = true)
    private int isMarked;

    /** 已读聊聊次数 */
    @DatabaseField( columnName = COLUMN_READ_CHAT_COUNT, defaultValue = "0", readOnly = true )
    private int readChatCount;

    /**
     * The local sort key for getByMark, newest first; written only by setOrderTime's targeted
     * update, never by an upsert.
     */
    @DatabaseField( columnName = COLUMN_ORDER_TIME, defaultValue = "0", readOnly = true)
    private long orderTime;

    /**
     * Instances come only from the of(...) factories, from Gson or from a parcel.
     */
    private Thing() {
    }

    /**
     * Returns null when the text is a JSON null, otherwise the parsed object; the throwaway
     * instance only supplies parseJson.
     */
    public static Thing of( String json ) {
        Thing thing = new Thing();
        return (Thing) thing.parseJson( json );
    }

    /**
     * The id is one past the largest stored id, so with stored ids 3 and 8 the new thing gets id 9.
     */
    public static Thing of( String thingTitle, int markerCount ) {
        // When the table is empty or the query fails, getMaxId gives 0, so the new id is 1.
        int id = Manager.getMaxId() + 1;
        return of( id, thingTitle, markerCount );
    }

    /**
     * Builds the thing in memory only; nothing is stored until Manager.append or Manager.update is
     * called.
     */
    public static Thing of( int thingId, String thingTitle, int markerCount ) {
        Thing thing = new Thing();
        thing.id = thingId;
        thing.title = thingTitle;
        thing.markerCount = markerCount;
        return thing;
    }

    /**
     * On a miss the caller still gets null this time; the queued request does not block.
     */
    public static Thing getById( int thingId ) {
        Thing thing = Manager.getById( thingId );
        if ( thing == null ) {
            requestThing( thingId );
        }
        return thing;
    }

    @Override
    public String jsonString() {
        return GsonHelper.getDefault().toJson( this );
    }

    @Override
    public Object parseJson( String json ) {
        JsonReader jsonReader = new JsonReader( new StringReader(json) );
        final Thing one = GsonHelper.getDefault().fromJson( jsonReader, Thing.class );
        // A null result queues no database task.
        if ( one == null ) {
            return null;
        }

        // The returned object gets its stored local values only once this task has run.
        DatabaseHelper.getInstance().addTask( new Runnable() {
            @Override
            public void run() {
                // Upsert first: readOnly columns are left out of the write, so a stored mark, read
                // count and order time survive.
                Manager.update( one );
                // Refresh then copies those local columns into the parsed object.
                one.refresh();
                // A stored read count of 0 is replaced by the current chat count, e.g. chatCount 7
                // gives a read count of 7.
                if ( one.getReadCount() == 0 ) {
                    one.setReadCount( one.chatCount );
                }
            }
        } );
        return one;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel( Parcel parcel, int i ) {
        // Write order must match createFromParcel; the id goes as a long and is cast back to int.
        // activeGroupChat, actionTime and the local columns are not written and come back as null
        // or 0.
        parcel.writeLong( id );
        parcel.writeString( title );
        parcel.writeInt( chatCount );
        parcel.writeInt( markerCount );
        parcel.writeLong( createTime );
        parcel.writeInt( status );
        parcel.writeInt( isDelete ? 1 : 0 );
    }

    public static final Parcelable.Creator< Thing > CREATOR = new Parcelable.Creator< Thing >() {
        @Override
        public Thing createFromParcel( Parcel in ) {
            Thing thing = new Thing();
            thing.id = (int) in.readLong();
            thing.title = in.readString();
            thing.chatCount = in.readInt();
            thing.markerCount = in.readInt();
            thing.createTime = in.readLong();
            thing.status = in.readInt();
            thing.isDelete = in.readInt() == 1;
            return thing;
        }

        @Override
        public Thing[] newArray( int size ) {
            return new Thing[ size ];
        }
    };

    /**
     * Sets the field and the row's column; when no row has this id the UPDATE changes nothing and
     * the mark lives only in memory.
     */
    public void setMarked( boolean marked ) {
        this.isMarked = marked ? 1 : 0;
        Manager.setMarked( this.id ,  marked );
    }

    /**
     * Re-reads the row first, so a mark changed through another instance or by clearMark is seen.
     */
    public boolean getMarked() {
        Manager.refresh( this );
        return this.isMarked == 1;
    }

    public void setReadCount( int readCount ) {
        this.readChatCount = readCount;
        Manager.setReadCount( this.id , readCount );
    }

    /**
     * Returns the in-memory value without re-reading; call refresh() first to get the stored
     * count.
     */
    public int getReadCount() {
        return this.readChatCount;
    }

    public void setOrderTime( long time ) {
        this.orderTime = time;
        Manager.setOrderTime(this.id , time);
    }

    private static void requestThing( final int thingId ) {
        // Adds a request for this id to the shared OkVolley queue; nothing here waits for the
        // response.
        OkRequest<Thing> r = RequestUtils.thingRequest( thingId, null, null );
        OkVolley.getInstance().getRequestQueue().add( r );
    }

    public void refresh() {
        Manager.refresh( this );
    }

    /**
     * Each helper goes through getDao, catches and logs the exception, and returns a fallback
     * value instead of throwing.
     */
    public static class Manager {
        private static final Object sLock = new Object();
        private static Dao<Thing, Integer> sDao = null;

        /**
         * Double-checked under sLock, so the Dao is built once; its LRU object cache holds up to
         * 40 things, so queryForId can hand back the same instance. If getting the Dao throws,
         * sDao stays null and the next call tries again.
         */
        public static Dao< Thing, Integer > getDao() {
            if ( sDao == null ) {
                synchronized ( sLock ) {
                    if ( sDao == null ) {
                        try {
                            sDao = DatabaseHelper.getInstance().getDao(Thing.class);
                            sDao.setObjectCache( new LruObjectCache( 40 ) );
                        } catch ( Exception e ) {
                            NLog.e( TAG , e );
                        }
                    }
                }
            }
            return sDao;
        }

        /**
         * Empties the object cache and drops the Dao, so the next getDao builds a fresh one.
         */
        public static void clearDao( ) {
            if ( sDao != null ) {
                sDao.clearObjectCache();
            }
            sDao = null;
        }

        /**
         * Inserts only when no row has this id; an existing row is left unchanged.
         */
        public static void append( Thing one ) {
            try {
                getDao().createIfNotExists( one );
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        /**
         * Inserts or overwrites the row by id, leaving the readOnly local columns as stored.
         */
        public static void update( Thing one ) {
            try {
                getDao().createOrUpdate( one );
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        public static void clear( ) {
            try {
                // Deletes every row, then empties the object cache so deleted things are not
                // served from it.
                getDao().deleteBuilder().delete();
                getDao().clearObjectCache();
            } catch ( Exception e ) {
                NLog.e( TAG , e );
            }
        }

        public static Thing getById( int thingId ) {
            Thing one = null;
            try {
                one =  getDao().queryForId( thingId );
            } catch ( Exception e ) {
                NLog.e( TAG , e );
            }
            return one;
        }

        public static List<Thing>  getByMark( boolean isMark ) {
            List<Thing> rs;
            try {
                // Returns the marked or the unmarked rows, latest order time first, or an empty list on error.
                rs =  getDao().queryBuilder().orderBy( COLUMN_ORDER_TIME , false ).where().eq( COLUMN_IS_MARKED , isMark ? 1 : 0 ).query();
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
                rs = new ArrayList<>();
            }
            return rs;
        }

        /**
         * No where clause, so every row is unmarked.
         */
        public static void clearMark() {
            try {
                UpdateBuilder<Thing, Integer> ub = getDao().updateBuilder();
                ub.updateColumnValue( COLUMN_IS_MARKED , 0 );
                ub.update();
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        public static List<Thing>  getByKey( String key ) {
            List<Thing> rs = null;
            try {
                // Up to 20 rows whose title contains key, most markers first; key "at" matches
                // "cat" and "batch", and % or _ inside key act as LIKE wildcards. Returns null,
                // not an empty list, on error.
                rs =  getDao().queryBuilder().orderBy( COLUMN_MARKER_COUNT , false ).limit( 20L ).where().like( COLUMN_THING_TITLE, "%"+key+"%" ).query();
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
            return   rs;
        }

        public static Thing  getByName(String thingName) {
            Thing rs = null;
            try {
                List<Thing> found =  getDao().queryBuilder().where().eq( COLUMN_THING_TITLE, thingName ).query();
                // Exact title match; when several rows share the title, the first one returned is
                // used.
                rs = found.isEmpty() ? null : found.get(0);
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
            return   rs;
        }

        public static int getCount(){
            int count = 0;
            try {
                // Counts by loading every row and taking the list size; 0 on error.
                count =  getDao().queryBuilder().query().size();
            } catch ( SQLException e ) {
                NLog.e(TAG, e);
            }
            return   count;
        }

        /**
         * The largest stored id, 0 when there are no rows or on error.
         */
        public static int getMaxId(){
            int max = 0;
            try {
                // The long result is narrowed to int.
                max = (int) getDao().queryRawValue( "SELECT MAX(" + COLUMN_THING_ID + ") FROM " + TABLE_NAME );
            } catch ( SQLException e ) {
                NLog.e(TAG, e);
            }
            return   max;
        }

        /**
         * Writes 1 or 0 to is_marked in the row with this id only.
         */
        public static void setMarked( int thingId, boolean isMarked ) {
            try {
                UpdateBuilder<Thing, Integer> ub = getDao().updateBuilder();
                ub.updateColumnValue( COLUMN_IS_MARKED , isMarked  ?  1  :  0 );
                ub.where().eq( COLUMN_THING_ID , thingId );
                ub.update();
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        /**
         * The same targeted update, for the read chat count column.
         */
        public static void setReadCount( int thingId ,int readCount) {
            try {
                UpdateBuilder<Thing, Integer> ub = getDao().updateBuilder();
                ub.updateColumnValue( COLUMN_READ_CHAT_COUNT , readCount);
                ub.where().eq(COLUMN_THING_ID , thingId );
                ub.update();
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        /**
         * The same targeted update, for order_time, the sort key of getByMark.
         */
        public static void setOrderTime( int thingId ,long time) {
            try {
                UpdateBuilder<Thing, Integer> ub = getDao().updateBuilder();
                ub.updateColumnValue( COLUMN_ORDER_TIME , time);
                ub.where().eq(COLUMN_THING_ID , thingId );
                ub.update();
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        /**
         * Reloads every column of the given object from its row by id, the readOnly ones included.
         */
        public static void refresh(Thing thing) {
            try {
                getDao().refresh( thing );
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

    }
}
