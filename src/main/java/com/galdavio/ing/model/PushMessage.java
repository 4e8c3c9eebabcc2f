/*
 * Records in the daily_push table which push ids have been handled. process writes a row with
 * processed set, inserting or overwriting it by id. isProcessed answers false when the id has no
 * row, is unprocessed or cannot be read. Manager holds one lazily built DAO without an object
 * cache and logs database errors instead of throwing.
 */
package com.galdavio.ing.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galdavio.ing.database.DatabaseHelper;

import java.sql.SQLException;

import natalya.log.NLog;

@DatabaseTable(tableName = PushMessage.TABLE_NAME)
public class PushMessage {
	
	public static class Manager {
		private static Dao<PushMessage, Integer> sDao = null;
		private final static Object sLock = new Object();

		public static Dao<PushMessage, Integer> getDao() {
			if (sDao == null) {
				synchronized (sLock) {
					if (sDao == null) {
						try {
							sDao = DatabaseHelper.getInstance().getDao(PushMessage.class);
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

		public static void append(PushMessage msg) {
			try {
				getDao().createIfNotExists(msg);
			} catch (SQLException e) {
				NLog.e(TAG, e);
			}
		}

		public static void update(PushMessage msg) {
			try {
				getDao().createOrUpdate(msg);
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
		 * Any failure, including a DAO that could not be created, is logged and gives null.
		 */
		public static PushMessage getById(int id) {
			PushMessage msg = null;
			try {
				msg = getDao().queryForId(id);
			} catch (Exception e) {
				NLog.e(TAG, e);
			}
			return msg;
		}
	}
	
	public static boolean isProcessed(int id) {
		PushMessage msg = Manager.getById(id);
		return msg != null && msg.processed;
	}
	
	/**
	 * Builds a fresh row rather than loading the old one, so repeated calls for the same id just
	 * overwrite it.
	 */
	public static void process(int id) {
		PushMessage msg = new PushMessage();
		msg.id = id;
		msg.processed = true;
		msg.save();
	}
	
	private void save() {
		Manager.update(this);
	}
	
	private int getId() {
		return id;
	}
	
	private void setProcessed() {
		processed = true;
		save();
	}
	
	
	
	public static final String TABLE_NAME = "daily_push";
	
	public static final String COLUMN_ID = "id";
	/**
	 * Primary key; createOrUpdate matches rows on it.
	 */
	@DatabaseField(columnName = COLUMN_ID, id = true)
	int id;
	public static final String COLUMN_PROCESSED = "processed";
	@DatabaseField(columnName = COLUMN_PROCESSED)
	boolean processed;
	
	private static final String TAG = PushMessage.class.getSimpleName();
}
