/*
 * Models chat messages, stores them in the message table and builds them from JSON. Manager keeps
 * one lazily created ORMLite DAO with a 300-entry object cache. Per-chat lookups filter by chat id
 * and message type, and the unread counts and per-chat list skip rows with negative status.
 * parseJson returns the parsed message at once but queues its write on DatabaseHelper's task
 * runner. setRead queues its SQL update on the same runner so it follows that write. Messages also
 * travel between components as Parcelables and sort with MessageComparator.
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
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.GsonHelper;
import com.galdavio.ing.utils.LocationUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.TimeUtils;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import natalya.log.NLog;

@DatabaseTable(tableName = Message.TABLE_NAME)
public class Message implements JData, Parcelable  {
    private static final String TAG = Message.class.getSimpleName();
    
    public static class Manager {
		private static Dao<Message, Integer> sDao = null;
		private final static Object sLock = new Object();

		/**
		 * The DAO is built once under sLock. If creation fails, the error is logged, null is
		 * returned and a later call retries.
		 */
		public static Dao<Message, Integer> getDao() {
			if (sDao == null) {
				synchronized (sLock) {
					if (sDao == null) {
						try {
							sDao = DatabaseHelper.getInstance().getDao(Message.class);
							sDao.setObjectCache(new LruObjectCache(300));
						} catch (Exception e) {
							NLog.e(TAG, e);
						}
					}
				}
			}
			return sDao;
		}
		
		public static void clearDao() {
			if (sDao != null)
				sDao.clearObjectCache();
			sDao = null;
		}

		public static void append(Message message) {
			try {
				getDao().createIfNotExists(message);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}

		public static void update(Message message) {
			try {
				getDao().createOrUpdate(message);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
		
		public static void clear() {
			try {
				getDao().deleteBuilder().delete();
				getDao().clearObjectCache();
			} catch (Exception e) {
				NLog.e(TAG, e);
			}
		}
		
		/**
		 * Returns one chat's messages of one type, oldest first; status >= 0 leaves out rows with
		 * negative status. On SQL failure it returns an empty list.
		 */
		public static List<Message> getByChat(final int id, final int type) {
			List<Message> messages;
			try {
				messages =  getDao().queryBuilder()
					.orderBy(COLUMN_CREATE_TIME, true)
				    .where()
				    .eq(COLUMN_CHAT_ID, id)
					.and()
					.eq(COLUMN_TYPE, type)
					.and()
					.ge(COLUMN_STATUS, 0)
				    .query();
			} catch (SQLException e) {
				NLog.e(TAG, e);
				messages = new ArrayList<Message>();
			}
			
			return messages; 
		}
		
		/**
		 * query().get(0) throws on an empty result, and the generic handler turns that into null.
		 * No status filter applies here, unlike getByChat.
		 */
		public static Message getLastMessage(int chatId, int type) {
			try {
				return	getDao().queryBuilder()
					.orderBy(COLUMN_CREATE_TIME, false)
					.limit(1L)
				    .where()
				    .eq(COLUMN_CHAT_ID, chatId)
					.and()
					.eq(COLUMN_TYPE, type)
				    .query().get(0);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			} catch (Exception e) {
				// no message
			}
			return null;
		}
		
		/**
		 * Counts unread rows over all chats and types, skipping negative status, and gives 0 on
		 * failure.
		 */
		public static long getUnreadCount() {
			long result = 0;
			try {
				PreparedQuery<Message> prepared =
					getDao().queryBuilder().setCountOf(true).where().eq(COLUMN_READ, 0).and().ge(COLUMN_STATUS, 0).prepare();
				result = getDao().countOf(prepared);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
			return result;
		}
		
		public static long getUnreadCount(int chatId, int type) {
			long result = 0;
			try {
				PreparedQuery<Message> prepared =
					getDao().queryBuilder().setCountOf(true)
						.where().eq(COLUMN_CHAT_ID, chatId)
						.and().eq(COLUMN_TYPE, type)
						.and().eq(COLUMN_READ, 0)
						.and().ge(COLUMN_STATUS, 0)
						.prepare();
				result = getDao().countOf(prepared);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
			return result;
		}
		
		public static void setReadById(final long messageId) {
			try {
				UpdateBuilder<Message, Integer> ub = getDao().updateBuilder();
				
				ub.updateColumnValue(COLUMN_READ, 1);
				ub.where().eq(COLUMN_ID, messageId);
				ub.update();
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
		
		/**
		 * Marks every message of the given chat and type as read in one UPDATE statement.
		 */
		public static void setReadByChat(final int chatId, final int type) {
			try {
				UpdateBuilder<Message, Integer> ub = getDao().updateBuilder();
				
				ub.updateColumnValue(COLUMN_READ, 1);
				ub.where().eq(COLUMN_CHAT_ID, chatId).and().eq(COLUMN_TYPE, type);
				
				ub.update();
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}

		public static void refresh(Message message) {
			try {
				getDao().refresh(message);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}
	}
    
    /**
     * Oldest first by createTime in ms, then by id, so only copies of one message compare equal.
     */
    public static class MessageComparator implements Comparator<Message> {
		@Override
		public int compare(Message lhs, Message rhs) {
			int c = Long.compare(lhs.createTime, rhs.createTime);
			return c != 0 ? c : Long.compare(lhs.id, rhs.id);
		}
	}
    
    public Message() {
    	
    }
    
    /**
     * Copies the fields below by reference, so msg shares its images array, submitter and location
     * with the copy. read, status, chat and the send-state fields keep their defaults.
     */
    public Message(Message msg) {
    	this.id = msg.id;
    	this.chatId = msg.chatId;
    	this.type = msg.type;
    	this.submitter = msg.submitter;
    	this.createTime = msg.createTime;
    	this.content = msg.content;
    	this.images = msg.images;
    	this.location = msg.location;
    }
    
    /**
     * parseJson ignores its receiver, so msg only serves to call it; the returned message is a
     * different object.
     */
    public static Message of(String str) {
    	Message msg = new Message();
    	return (Message)msg.parseJson(str);
    }
    
    public long sendingId;
    public String localImageUri;
    public int sendStatus = 0;
    public int action;
    
    public String getTimeString() {
    	return TimeUtils.getString(createTime);
	}
    
    public String getDistanceString() {
    	return LocationUtils.getLocationString(location);
	}
    
    public String getDistanceTime() {
    	// Joins the time and distance strings with two spaces.
    	return getTimeString() + "  " + getDistanceString();
	}
    
    /**
     * Puts the picture label first when there is at least one image, then the text, with no
     * separator. With neither, the result is an empty string.
     */
    public String getSummary() {
    	final StringBuilder sb = new StringBuilder();
		if (images != null && images.length > 0)
			sb.append(Res.getString(R.string.picture));
		if (StringUtils.isNotEmpty(content))
			sb.append(content);
		return sb.toString();
	}
    
    /**
     * The local flag changes at once, but the database flag changes only when the queued task
     * runs.
     */
    public void setRead() {
		this.read = 1;
		// Queued behind the parseJson task that stores the row, which may not exist yet.
		DatabaseHelper.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				Manager.setReadById(id);
			}
		});
	}
	
	/**
	 * Reloads the row before answering. Called before setRead's queued update has run, it can
	 * still report unread even after setRead.
	 */
	public boolean isRead() {
		Manager.refresh(this);
		return this.read == 1;
	}
   
    @Override
	public boolean equals(Object o) {
    	// True for the same object or for any Message with the same id; hashCode uses only id, so
    	// the two agree.
    	return super.equals(o)
    			|| (o instanceof Message && ((Message)o).id == id);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its two halves; for id 4294967297 (high half
		// 1, low half 1) this gives 0.
		return (int) (id ^ (id >>> 32));
	}



	@Override
    public String jsonString() {
	    return GsonHelper.getDefault().toJson(this);
    }

    @Override
    public Object parseJson(String json) {
    	// The message is returned to the caller before it is stored; the task below runs later on
    	// DatabaseHelper's queue.
    	final Message message = GsonHelper.getDefault().fromJson(new JsonReader(new StringReader(json)), Message.class);
    	Runnable task = new Runnable() {
			@Override
			public void run() {
				Manager.update(message);
				// The user's own messages, and messages in chats the user has not joined, count as
				// read. submitter must be non-null, or this task throws before reaching the later
				// steps.
				if (message.submitter.id == ThingsApp.getApp().getCurrentUserId()
						|| (message.chat != null && !message.chat.isJoined()))
				    message.setRead();
				// For a whisper, this looks up the submitter's Whisper by user id; the result is
				// not used here.
				if (message.type == Message.TYPE_WHISPER)
					Whisper.getByUserId(message.submitter.id);
				// Stores the submitter in its own user row as well.
				User.Manager.update(message.submitter);
			}
		};
		DatabaseHelper.getInstance().addTask(task);
		return message;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the order CREATOR reads in; chatId is written as a long and
		// narrowed back to int on reading.
		dest.writeLong(this.id);
		dest.writeLong(this.chatId);
		dest.writeInt(this.type);
		dest.writeParcelable(this.submitter, 0);
		dest.writeLong(this.createTime);
		dest.writeString(this.content);
		dest.writeParcelableArray(this.images, 0);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			Message message = new Message();
			message.id = in.readLong();
			message.chatId = (int) in.readLong();
			message.type = in.readInt();
			message.submitter = in.readParcelable(User.class.getClassLoader());
			message.createTime = in.readLong();
			message.content = in.readString();
			// readParcelableArray gives a Parcelable[], which cannot be cast to Images[], so the
			// elements are copied into a new Images[]; a null array stays null.
			Parcelable[] images = in.readParcelableArray(Images.class.getClassLoader());
			message.images = images == null ? null : Arrays.copyOf(images, images.length, Images[].class);
			return message;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	
	
	public static final String TABLE_NAME = "message";
	
	/**
	 * Values for the type column; in the table, type defaults to 1, TYPE_GROUP.
	 */
	public static final int TYPE_WHISPER = 0;
	public static final int TYPE_GROUP = 1;
	
	/**
	 * Values for the action field, which is not stored.
	 */
	public static final int ACTION_MESSAGE = 0;
	public static final int ACTION_LIKE = 1;
	
	public static final String COLUMN_ID = "id";
	@DatabaseField(columnName = COLUMN_ID, id = true) @Expose
	public long id;
	public static final String COLUMN_CHAT_ID = "chat_id";
	@DatabaseField(columnName = COLUMN_CHAT_ID) @SerializedName("chat_id") @Expose
	public int chatId;
	public static final String COLUMN_TYPE = "type";
	@DatabaseField(columnName = COLUMN_TYPE, defaultValue = "1") @Expose
	public int type;
	public static final String COLUMN_SUBMITTER = "submitter";
	@DatabaseField(columnName = COLUMN_SUBMITTER, dataType = DataType.SERIALIZABLE) @Expose
	public User submitter;
	public static final String COLUMN_CREATE_TIME = "create_time";
	@DatabaseField(columnName = COLUMN_CREATE_TIME) @SerializedName("create_time") @Expose
	public long createTime;
	
	public static final String COLUMN_CONTENT = "content";
	@DatabaseField(columnName = COLUMN_CONTENT) @Expose
	public String content;
	public static final String COLUMN_IMAGES = "images";
	@DatabaseField(columnName = COLUMN_IMAGES, dataType = DataType.SERIALIZABLE) @Expose
	public Images[] images;
	public static final String COLUMN_LOCATION = "location";
	/**
	 * The JSON key coord holds the location, which is stored as one serialized column.
	 */
	@DatabaseField(columnName = COLUMN_LOCATION, dataType = DataType.SERIALIZABLE) @SerializedName("coord") @Expose
	public SimpleLocation location;
	public static final String COLUMN_READ = "read";
	/**
	 * readOnly, so only Manager's update builders write this column; 1 means read and 0 unread.
	 */
	@DatabaseField(columnName = COLUMN_READ, defaultValue = "0", readOnly = true)
	private int read;
	public static final String COLUMN_STATUS = "status";
	/**
	 * Manager's lists and counts skip rows with negative status; the default 0 keeps a row
	 * visible.
	 */
	@DatabaseField(columnName = COLUMN_STATUS, defaultValue = "0") @Expose
	public int status;
	public static final String COLUMN_CHAT = "chat";
	/**
	 * Stored as the chat's id. foreignAutoCreate inserts the Chat row when the message is saved,
	 * and foreignAutoRefresh loads the full Chat when the message is queried.
	 */
	@DatabaseField(columnName = COLUMN_CHAT, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, foreignColumnName = COLUMN_ID) @Expose
	public Chat chat;
}
