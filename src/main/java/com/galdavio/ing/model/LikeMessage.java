/*
 * Stores like notifications in the like_message table and builds them from JSON. The nested
 * Manager lazily creates one shared ORMLite DAO with a ten-entry object cache. It runs every query
 * and update through that DAO, logging SQL errors instead of throwing them. of and parseJson write
 * the parsed row at once with createOrUpdate. The read flag changes only through SQL updates in
 * Manager, and isRead reloads the row before answering, so the in-memory value follows the
 * database.
 */
package com.galdavio.ing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.GsonHelper;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

@DatabaseTable(tableName = LikeMessage.TABLE_NAME)
public class LikeMessage implements JData, Parcelable{
	public static class Manager {
		private static Dao<LikeMessage, Integer> sDao = null;
		private final static Object sLock = new Object();

		/**
		 * The outer null test skips the lock once the DAO exists, and the inner one stops a thread
		 * that waited on sLock from building a second DAO. If creation throws, the error is
		 * logged, null is returned and the next call tries again.
		 */
		public static Dao<LikeMessage, Integer> getDao() {
			if (sDao == null) {
				synchronized (sLock) {
					if (sDao == null) {
						try {
							sDao = DatabaseHelper.getInstance().getDao(LikeMessage.class);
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
		 * Empties the cache and forgets the DAO, so the next getDao asks DatabaseHelper for a new
		 * one.
		 */
		public static void clearDao() {
			if (sDao != null)
				sDao.clearObjectCache();
			sDao = null;
		}

		/**
		 * Inserts only when no row with this id exists and leaves an existing row unchanged;
		 * update overwrites instead.
		 */
		public static void append(LikeMessage likeMessage) {
			try {
				getDao().createIfNotExists(likeMessage);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}

		public static void update(LikeMessage likeMessage) {
			try {
				getDao().createOrUpdate(likeMessage);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
		
		public static void clear() {
			try {
				// Deletes every row, then empties the cache so deleted objects are not served from
				// it.
				getDao().deleteBuilder().delete();
				getDao().clearObjectCache();
			} catch (Exception e) {
				NLog.e(TAG, e);
			}
		}

		public static void refresh(LikeMessage likeMessage) {
			try {
				getDao().refresh(likeMessage);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
		
		/**
		 * Returns the likes of one chat, oldest first by create_time; on SQL failure it returns an
		 * empty list, never null.
		 */
		public static List<LikeMessage> getByChat(final int id) {
			List<LikeMessage> list;
			try {
				list =  getDao().queryBuilder()
					.orderBy(COLUMN_CREATE_TIME, true)
				    .where().eq(COLUMN_CHAT_ID, id)
				    .query();
			} catch (SQLException e) {
				NLog.e(TAG, e);
				list = new ArrayList<LikeMessage>();
			}
			
			return list; 
		}
		
		public static void setReadById(final long messageId) {
			try {
				UpdateBuilder<LikeMessage, Integer> ub = getDao().updateBuilder();
				
				ub.updateColumnValue(COLUMN_READ, 1);
				ub.where().eq(COLUMN_ID, messageId);
				ub.update();
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
		
		public static void setReadByChat(final int chatId) {
			try {
				UpdateBuilder<LikeMessage, Integer> ub = getDao().updateBuilder();
				
				ub.updateColumnValue(COLUMN_READ, 1);
				ub.where().eq(COLUMN_CHAT_ID, chatId);
				ub.update();
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
		
		/**
		 * Counts rows with read = 0 across all chats, and gives 0 if the query fails.
		 */
		public static long getUnreadCount() {
			long result = 0;
			try {
				PreparedQuery<LikeMessage> prepared =
					getDao().queryBuilder().setCountOf(true).where().eq(COLUMN_READ, 0).prepare();
				result = getDao().countOf(prepared);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
			return result;
		}
		
		public static long getUnreadCount(int chatId) {
			long result = 0;
			try {
				PreparedQuery<LikeMessage> prepared =
					getDao().queryBuilder().setCountOf(true)
						.where().eq(COLUMN_CHAT_ID, chatId)
						.and().eq(COLUMN_READ, 0)
						.prepare();
				result = getDao().countOf(prepared);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
			return result;
		}
		
		/**
		 * Sorts newest first and keeps one row; returns null when the chat has no likes or the
		 * query fails.
		 */
		public static LikeMessage getLastMessage(int chatId) {
			try {
				List<LikeMessage> list =  getDao().queryBuilder()
					.orderBy(COLUMN_CREATE_TIME, false)
					.limit(1L)
				    .where().eq(COLUMN_CHAT_ID, chatId)
				    .query();
				if (list != null && list.size() > 0)
					return list.get(0);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
			return null;
		}
	}

	/**
	 * parseJson ignores the instance it is called on, so msg is only the receiver; the result is a
	 * separate object.
	 */
	public static LikeMessage of(String str) {
		LikeMessage msg = new LikeMessage();
		return (LikeMessage)msg.parseJson(str);
	}

	@Override
	public String jsonString() {
		return GsonHelper.getDefault().toJson(this);
	}

	@Override
	public Object parseJson(String json) {
		LikeMessage likeMessage = GsonHelper.getDefault().fromJson(new JsonReader(new StringReader(json)), LikeMessage.class);
		// The row is stored at once on the calling thread rather than queued. Because read is
		// readOnly, storing again leaves an existing row's read flag as it was.
		Manager.update(likeMessage);
		return likeMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	/**
	 * Sets the local copy and runs the SQL update directly, since the readOnly column is not
	 * written when the object is saved through the DAO.
	 */
	public void setRead() {
		this.read = 1;
		Manager.setReadById(this.id);
	}
	
	/**
	 * Reloads the row first, so a change made by setReadById or setReadByChat through another copy
	 * is seen.
	 */
	public boolean isRead() {
		Manager.refresh(this);
		return this.read == 1;
	}
	
	public static List<LikeMessage> getByChatId(final int chatId) {
		return Manager.getByChat(chatId);
	}
	
	public final static String TABLE_NAME = "like_message";
	
	public final static String COLUMN_ID = "id";
	@DatabaseField(columnName = COLUMN_ID, id = true) @Expose
	public long id;
	public final static String COLUMN_CHAT_ID = "chat_id";
	/**
	 * The JSON key target_id maps to the chat_id column.
	 */
	@DatabaseField(columnName = COLUMN_CHAT_ID) @SerializedName("target_id") @Expose
	public int chatId;
	public final static String COLUMN_USER = "user";
	@DatabaseField(columnName = COLUMN_USER, dataType = DataType.SERIALIZABLE) @Expose
	public User user;
	public final static String COLUMN_IS_LIKE = "is_like";
	/**
	 * The JSON key is_normal_like maps to this flag.
	 */
	@DatabaseField(columnName = COLUMN_IS_LIKE) @SerializedName("is_normal_like") @Expose
	public boolean isLike;
	public final static String COLUMN_CREATE_TIME = "create_time";
	@DatabaseField(columnName = COLUMN_CREATE_TIME) @SerializedName("create_time") @Expose
	public long createTime;
	
	public final static String COLUMN_READ = "read";
	@DatabaseField(columnName = COLUMN_READ, defaultValue = "0", readOnly = true)
	private int read;
	
	private static final String TAG = LikeMessage.class.getSimpleName();
}
