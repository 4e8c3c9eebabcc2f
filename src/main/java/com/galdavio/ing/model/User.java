/*
 * Holds a user as an object parsed from JSON, an android Parcelable, a Java Serializable and a row
 * in a local ORMLite table. parseJson returns the parsed user and hands DatabaseHelper a task that
 * upserts it through Manager, whose lazily built Dao carries an object cache of 10. The images
 * array is stored as one serialized column, and only its first entry, the avatar, travels through
 * a parcel. getById reads only the table, with no network fallback.
 */
package com.galdavio.ing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galdavio.ing.R;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.GsonHelper;
import com.galdavio.ing.utils.Res;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.SQLException;

import natalya.log.NLog;

@DatabaseTable( tableName = User.TABLE_NAME )
public class User implements Parcelable, JData, Serializable {
    // The value computed for the class before CREATOR was added, so stored users still read.
    private static final long serialVersionUID = 5407319523014052558L;
    public static final String TAG = User.class.getSimpleName();
    public static final String TABLE_NAME      = "user";
    public static final String COLUMN_ID           = "id";
    public static final String COLUMN_NAME         = "name";
    public static final String COLUMN_GENDER       = "gender";
    public static final String COLUMN_REGISTER_TIME = "register_time";
    public static final String COLUMN_INTEREST_COUNT = "interest_thing_count";
    public static final String COLUMN_IMAGES        = "images";

    /**
     * Gender codes; any other value, such as the field default 2, shows as unknown in
     * getGenderString.
     */
    public static final int MALE = 1;
    public static final int FEMALE = 0;

    @DatabaseField( columnName = COLUMN_ID , id = true )
    @Expose
    public long id;

    @DatabaseField( columnName = COLUMN_NAME )
    @Expose
    public String name;

    @DatabaseField( columnName = COLUMN_GENDER )
    @Expose
    public int gender = 2;

    @DatabaseField( columnName = COLUMN_REGISTER_TIME )
    @Expose
    @SerializedName( "register_time" )
    public long registerTime;

    @DatabaseField( columnName = COLUMN_INTEREST_COUNT)
    @Expose
    @SerializedName( "interest_thing_count" )
    public int interestCount;

    /**
     * Stored through Java serialization as one column, so the Images type must stay serializable
     * for stored rows to read back.
     */
    @DatabaseField( columnName = COLUMN_IMAGES , dataType = DataType.SERIALIZABLE )
    @Expose
    private Images[] images;

    public final static LruCache< Long, User > cache = new LruCache<>( 1000 );

    /**
     * Reads the local table only; null when the user is not stored.
     */
    public static User getById( long userId ){
        return Manager.getById( userId );
    }

    public static User of( String json ) {
        User user = new User();
        return ( User )user.parseJson( json );
    }

    @Override
    public String jsonString() {
        return GsonHelper.getDefault().toJson( this );
    }

    @Override
    public Object parseJson( String json ) {
        final User user = GsonHelper.getDefault().fromJson( new JsonReader( new StringReader( json ) ) , User.class );
        // Storing runs as a DatabaseHelper task, so the row may not exist yet when the caller gets
        // the user.
        DatabaseHelper.getInstance().addTask( new Runnable() {
            @Override
            public void run() {
                Manager.update( user );
            }
        } );
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ) {
        // Write order must match createFromParcel; of the images only the avatar is written, so
        // any further images are lost across a parcel.
        parcel.writeLong( id );
        parcel.writeString( name );
        parcel.writeInt( gender );
        // A user without images goes with a null avatar.
        parcel.writeParcelable( getAvatar( ) , 0 );
        parcel.writeLong( registerTime );
        parcel.writeInt( interestCount );

    }

    /**
     * Reads what writeToParcel wrote; the avatar comes back as the only image.
     */
    public static final Parcelable.Creator< User > CREATOR = new Parcelable.Creator< User >() {
        @Override
        public User createFromParcel( Parcel in ) {
            User user = new User();
            user.id = in.readLong();
            user.name = in.readString();
            user.gender = in.readInt();
            Images avatar = in.readParcelable( Images.class.getClassLoader() );
            // A null avatar restores images as null, so getAvatar is null on the other side as
            // well.
            user.images = avatar == null ? null : new Images[]{ avatar };
            user.registerTime = in.readLong();
            user.interestCount = in.readInt();
            return user;
        }

        @Override
        public User[] newArray( int size ) {
            return new User[ size ];
        }
    };

    /**
     * The first image is the avatar; null when there are no images.
     */
    public Images getAvatar( ) {
        return this.images != null && this.images.length > 0 ? this.images[0] : null;
    }

    /**
     * Starts from the unknown text and swaps it for female (0) or male (1); gender 2, the field
     * default, stays unknown.
     */
    public String getGenderString() {
        String gender =  Res.getString( R.string.gender_unknown );
        switch ( this.gender ) {
            case FEMALE : {
                gender = Res.getString( R.string.gender_female );
            } break;
            case MALE : {
                gender = Res.getString( R.string.gender_male );
            } break;
        }
        return gender;
    }

    public static class Manager {
        private static final Object sLock = new Object();
        private static Dao<User, Integer> sDao = null;

        /**
         * Built once under sLock with double checking and an object cache of up to 10 users; if
         * getting the Dao throws, sDao stays null and the next call retries.
         */
        public static Dao< User, Integer > getDao() {
            if ( sDao == null ) {
                synchronized ( sLock ) {
                    if ( sDao == null ) {
                        try {
                            sDao = DatabaseHelper.getInstance().getDao(User.class);
                            sDao.setObjectCache( new LruObjectCache( 10 ) );
                        } catch ( Exception e ) {
                            NLog.e( TAG , e );
                        }
                    }
                }
            }
            return sDao;
        }

        /**
         * Empties the cache and drops the Dao, so the next getDao creates a new one.
         */
        public static void clearDao( ) {
            if ( sDao != null ) {
                sDao.clearObjectCache();
            }
            sDao = null;
        }

        public static void append( User user ) {
            try {
                getDao().createIfNotExists( user);
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        /**
         * Inserts or overwrites every column of the row with this id.
         */
        public static void update( User user ) {
            try {
                getDao().createOrUpdate( user );
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
        }

        public static void clear( ) {
            try {
                // Deletes all rows, then empties the object cache so deleted users are not served
                // from it.
                getDao().deleteBuilder().delete();
                getDao().clearObjectCache();
            } catch ( Exception e ) {
                NLog.e( TAG , e );
            }
        }

        public static User getById( long id ) {
            User user = null;
            try {
                // The long id is narrowed to int to match the Dao's Integer key, so only ids
                // within int range map to themselves; null when absent or on error.
                user =  getDao().queryForId( (int)id );
            } catch ( SQLException e ) {
                NLog.e( TAG , e );
            }
            return user;
        }
    }
}
