/*
 * Manages an ORMLite-backed SQLite database for the current user as a lazily built shared helper.
 * getInstance builds the helper and opens a read-write connection, so onCreate or onUpgrade runs
 * at that point. onCreate makes the seven model tables, while onUpgrade applies schema steps in
 * order from the stored version up to the latest one. close clears each model's DAO and drops the
 * shared helper, so the next getInstance opens a new one named after the user who is current then.
 * addTask runs work one job at a time inside a transaction.
 */
package com.galdavio.ing.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.PushMessage;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
import com.galdavio.ing.model.Whisper;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import natalya.log.NLog;

/**
 * Keeps one SQLite file per user: "things_%1$d.db" is formatted with getCurrentUserId, so user 42 gets
 * things_42.db.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "things_%1$d.db";

    /**
     * onUpgrade steps run from old version 1 through 11, so a move to 13 needs a new case 12
     * placed before the final break.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Set by getInstance and reset to null by close.
     */
    static DatabaseHelper sDbHelper;

    static final Object sLock = new Object();

    public DatabaseHelper(Context context) {
        super(context,
                String.format(DATABASE_NAME, ThingsApp.getApp().getCurrentUserId()),
                null, DATABASE_VERSION);
        NLog.d(TAG, String.format(DATABASE_NAME, ThingsApp.getApp().getCurrentUserId()));
    }

    /**
     * Checked once without the lock and again inside it, so threads that race on the first call
     * still build only one helper. Asking for a read-write connection opens the file now, which
     * runs onCreate or onUpgrade here rather than on a later query. A failure is logged and the
     * helper is still returned.
     */
    public static DatabaseHelper getInstance() {
        if (sDbHelper == null) {
            synchronized (sLock) {
                if (sDbHelper == null) {
                    sDbHelper = new DatabaseHelper(ThingsApp.getApp());
                    try {
                        sDbHelper.getConnectionSource()
                                .getReadWriteConnection();
                    } catch (SQLException e) {
                        NLog.e(TAG, e);
                    }
                }
            }
        }
        return sDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Each table is created separately and a failure is only logged, so one bad table does not
        // stop the ones after it.
        createTable(connectionSource, Thing.class);
        createTable(connectionSource, Message.class);
        createTable(connectionSource, Chat.class);
        createTable(connectionSource, User.class);
        createTable(connectionSource, LikeMessage.class);
        createTable(connectionSource, Whisper.class);
        createTable(connectionSource, PushMessage.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        NLog.d(TAG, "Updating database. oldVersion=" + oldVersion
                + " newVersion=" + newVersion);

        // The cases have no breaks, so each one falls through: an old version runs its own step
        // and every later one. For example, version 8 adds whisper.block, then the
        // unread_msg_count columns, then message.status, then the push message table. An old
        // version outside 1 to 11 matches no case.
        switch (oldVersion) {
            case 1:
                createTable(connectionSource, User.class);
            case 2:
                // DEFAULT 0 gives every existing row a value for the new column; the BOOLEAN
                // column likewise starts as 0, which reads as false.
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0", "chat",
                                "message_count"));
            case 3:
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0", "chat",
                                "status"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 0", "chat",
                                "is_disbanded"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0", "things",
                                "status"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0", "things",
                        "is_deleted"));
            case 4:
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0", "chat",
                                "like_count"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0", "chat",
                                "is_liked"));
            case 5:
                createTable(connectionSource, LikeMessage.class);
            case 6:
                createTable(connectionSource, Whisper.class);
            case 7:
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0",
                    "chat", "unread"));
            case 8:
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0",
                    "whisper", "block"));
            case 9:
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0",
                    "whisper", "unread_msg_count"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0",
                    "chat", "unread_msg_count"));
            case 10:
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INT DEFAULT 0",
                        "message", "status"));
            case 11:
                createTable(connectionSource, PushMessage.class);
                break;
        }
    }

    @Override
    public void close() {
        // Each model Manager's DAO is cleared after the connection closes, and the shared helper
        // is dropped so the next getInstance builds a new one.
        super.close();
        Thing.Manager.clearDao();
        Message.Manager.clearDao();
        Chat.Manager.clearDao();
        User.Manager.clearDao();
        LikeMessage.Manager.clearDao();
        Whisper.Manager.clearDao();
        PushMessage.Manager.clearDao();

        sDbHelper = null;
    }

    /**
     * A single worker thread, so tasks added through addTask run one at a time in the order they
     * were added.
     */
    private ExecutorService mDatabaseExecutor = Executors.newFixedThreadPool(1);

    /**
     * Each task runs in a transaction on the connection source of the current shared helper, which
     * is not always this instance. Exceptions from the runnable are caught and logged inside the
     * Callable, so the callable returns normally and the transaction is committed, not rolled
     * back; transaction errors are logged in the same way.
     */
    public void addTask(final Runnable runnable) {
        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TransactionManager.callInTransaction(DatabaseHelper
                            .getInstance().getConnectionSource(),
                            new Callable<Void>() {
                                @Override
                                public Void call() {
                                    try {
                                        runnable.run();
                                    } catch (Exception e) {
                                        NLog.e(TAG, e);
                                    }
                                    return null;
                                }
                            });
                } catch (SQLException e) {
                    NLog.e(TAG, e);
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
            }
        });
    }

    /**
     * A SQLException, such as one raised when the table already exists, is logged and not
     * rethrown, so callers carry on with the next table.
     */
    private void createTable(ConnectionSource connectionSource,
            Class<?> dataClass) {
        try {
            TableUtils.createTable(connectionSource, dataClass);
        } catch (SQLException e) {
            NLog.e(TAG, e);
        }
    }
}
